/*
 * Renders the first-run screen where the device picks its role and hands the choice back to the
 * caller through two callbacks. The screen keeps no state of its own and stores nothing.
 */
package fr.alvoro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.alvoro.core.AppRole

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
