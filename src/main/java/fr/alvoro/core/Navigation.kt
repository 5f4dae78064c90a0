/*
 * Leaves the app for the device's home screen.
 */
package fr.alvoro.core

import android.content.Context
import android.content.Intent

fun backToHome(context: Context) {
    context.startActivity(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}
