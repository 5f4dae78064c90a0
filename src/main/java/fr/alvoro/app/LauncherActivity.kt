/*
 * Renders the first-run screen where the device picks its role and hands the choice back to the
 * caller through two callbacks. The screen keeps no state of its own and stores nothing.
 * LauncherActivity, the app's launcher, shows it while no role is kept; each side stores its role
 * once connected (the tablet when configured, the caregiver when signed in), and from then on the
 * launcher opens that side directly.
 */
package fr.alvoro.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.alvoro.core.AppPrefs
import fr.alvoro.core.AppRole
import fr.alvoro.core.InfoDialog

class LauncherActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppPrefs(this).role?.let { open(it); return }
        setContent {
            MaterialTheme {
                var boxInfo by remember { mutableStateOf(false) }
                RoleChooser(onChosen = ::open, onSelfInstall = { boxInfo = true })
                // No code of this app makes a phone into a box: the box comes from the installer.
                if (boxInfo) {
                    InfoDialog(
                        title = "Installer ce téléphone en boîtier",
                        message = "Cette app ne transforme pas un téléphone en boîtier : " +
                            "installe le boîtier fourni par ton installateur.",
                        onDismiss = { boxInfo = false },
                    )
                }
            }
        }
    }

    /** Opens the side of [role]; the role itself is stored by that side once connected. */
    private fun open(role: AppRole) {
        val side = when (role) {
            AppRole.TABLET -> fr.alvoro.tablet.MainActivity::class.java
            AppRole.AIDANT -> fr.alvoro.aidant.MainActivity::class.java
        }
        startActivity(Intent(this, side))
        finish()
    }
}

@Composable
private fun RoleChooser(onChosen: (AppRole) -> Unit, onSelfInstall: () -> Unit) {
    // Centering in both directions with fixed spacing keeps the title and buttons grouped in the
    // middle on any screen size.
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
    ) {
        Text("Que fait cet appareil ?", fontSize = 28.sp)
        Text("Le choix est gardé une fois connecté.", fontSize = 14.sp)
        // The tablet role is the filled primary button, and the other two choices are outlined.
        Button(onClick = { onChosen(AppRole.TABLET) }, modifier = Modifier.fillMaxWidth()) {
            Text("Tablette — affiche le planning")
        }
        OutlinedButton(onClick = { onChosen(AppRole.AIDANT) }, modifier = Modifier.fillMaxWidth()) {
            Text("Aidant — prépare et publie")
        }
        // Unlike the other two buttons, this one passes no role, so the caller decides what
        // follows.
        OutlinedButton(onClick = onSelfInstall, modifier = Modifier.fillMaxWidth()) {
            Text("Installer ce téléphone en boîtier")
        }
    }
}
