/*
 * Runs the tablet side of phone pairing: a keyed coroutine registers a pairing request with the
 * server, shows its QR code and short code, then polls until the request is approved, expires or
 * the screen goes away. Approval is handed to TabletSetup.completePairing, whose outcome either
 * finishes through onDone or becomes an error text. The state the coroutine writes (ticket and
 * errorText) drives the UI below it. The retry counter restarts the whole sequence. QrCode turns
 * the payload into a module matrix once per content and paints it at a fixed size.
 */
package fr.alvoro.tablet

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import fr.alvoro.core.ApiClient
import fr.alvoro.core.ApiException
import fr.alvoro.core.Ids
import fr.alvoro.core.PairingPoll
import fr.alvoro.core.PairingTicket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Wait between pairing polls; the first poll also waits this long after the ticket is created.
 */
private const val PAIRING_POLL_MS = 3000L

/** Taille d'affichage du QR. */
private val QR_SIZE = 280.dp

/** Marge blanche autour du QR, en modules. */
private const val QR_QUIET_MODULES = 2

/**
 * L'écran de jumelage : la tablette montre un QR + code court, le téléphone du compte
 * principal l'approuve, puis [TabletSetup.completePairing] termine la configuration.
 */
@Composable
fun TabletPairingScreen(
    config: TabletConfig,
    setup: TabletSetup,
    onDone: () -> Unit,
    onBack: () -> Unit,
) {
    // An enabled handler that does nothing: the system Back neither leaves setup nor this screen.
    BackHandler(enabled = true) { }

    // Computed once per composition lifetime; a null result means the server address is unknown,
    // which blocks pairing and hides the retry button.
    val serverUrl = remember { Ids.normalizeServerUrl(config.serverUrl) }
    var ticket by remember { mutableStateOf<PairingTicket?>(null) }
    var errorText by remember { mutableStateOf<String?>(null) }
    // Bumped by the retry button; since it keys the LaunchedEffect, each increment cancels the
    // running loop and starts a fresh request.
    var attempt by remember { mutableIntStateOf(0) }

    LaunchedEffect(attempt) {
        // State is cleared first so a retry never shows the previous ticket or error while the new
        // request is in flight.
        ticket = null
        errorText = null
        // Local copy lets the compiler smart-cast the remembered value to non-null below.
        val server = serverUrl
        if (server == null) {
            errorText =
                "Cette version de l'app ne connaît pas l'adresse du serveur : " +
                    "installe la version fournie par ton installateur."
            return@LaunchedEffect
        }
        val api = ApiClient(server, null)
        val created =
            try {
                // Falls back to a fixed label when the device model is null or blank.
                val name = Build.MODEL?.takeIf { it.isNotBlank() } ?: "Tablette"
                api.pairingStart(config.tabletId, name)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only ApiException messages are shown as is; any other failure gets the generic
                // connectivity text.
                errorText = (e as? ApiException)?.message
                    ?: "Le serveur ne répond pas. Vérifie la connexion internet de la tablette."
                return@LaunchedEffect
            }
        ticket = created

        // Ends only by returning on approval or a 404, or by cancellation; other poll errors just
        // wait for the next round.
        while (true) {
            delay(PAIRING_POLL_MS)
            try {
                val result = api.pairingPoll(created.requestId, created.secret)
                if (result is PairingPoll.Approved) {
                    // Polling stops after the first approval whatever the setup outcome, so a
                    // failed setup needs a manual retry and a new ticket.
                    when (val outcome = setup.completePairing(server, result)) {
                        SetupResult.Done -> onDone()
                        is SetupResult.Failed -> {
                            ticket = null
                            errorText = outcome.message
                        }
                        is SetupResult.NeedsHousehold -> {
                            // Le jumelage ne propose pas de choix de maison.
                            ticket = null
                            errorText =
                                "Maison à choisir : utilise la configuration classique."
                        }
                    }
                    return@LaunchedEffect
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                // A 404 on poll is the only error that ends the loop, and it is treated as the
                // request having expired.
                if (e.code == 404) { // demande expirée
                    ticket = null
                    errorText = "La demande a expiré. Relance le jumelage."
                    return@LaunchedEffect
                }
                // Erreur transitoire : on redemande au prochain tour.
            } catch (_: Exception) {
                // Autre erreur : idem.
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Back navigation is offered only through this button; the BackHandler above swallows the
        // system Back.
        TextButton(onClick = onBack, modifier = Modifier.align(Alignment.Start)) {
            Text("← Retour")
        }
        Text("Jumeler cette tablette depuis un téléphone", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Sur le téléphone du compte principal : Accueil › Ajouter une tablette, " +
                "puis scanne ce QR code.",
        )

        // Local copies allow smart casts; the code block appears only once a ticket exists and the
        // server is known.
        val t = ticket
        val server = serverUrl
        if (t != null && server != null) {
            QrCode(t.qrPayload(server))
            Text("Pas de scanner ? Saisis ce code sur le téléphone :")
            Text(t.codeDisplay, style = MaterialTheme.typography.displaySmall)
            Text("En attente de la validation du téléphone…", style = MaterialTheme.typography.bodySmall)
        }

        errorText?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            // Retrying cannot help when the server address is missing, so the button is shown only
            // when one is known.
            if (serverUrl != null) {
                Button(onClick = { attempt += 1 }, modifier = Modifier.fillMaxWidth()) {
                    Text("Réessayer")
                }
            }
        }
    }
}

/**
 * Dessine [content] en QR code noir sur fond blanc, avec ZXing sur un canvas.
 */
@Composable
private fun QrCode(content: String) {
    // Re-encoded only when the payload changes; with zero width, height and margin, ZXing returns
    // one matrix cell per QR module.
    val matrix = remember(content) {
        QRCodeWriter().encode(
            content,
            BarcodeFormat.QR_CODE,
            0,
            0,
            mapOf(
                EncodeHintType.MARGIN to 0,
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            ),
        )
    }
    Canvas(
        modifier = Modifier.size(QR_SIZE).background(Color.White),
    ) {
        // The quiet zone is added here rather than by ZXing, so a 25-module code gives side 29 and
        // each cell is a 29th of the canvas's shorter edge.
        val side = matrix.width + 2 * QR_QUIET_MODULES
        val cell = size.minDimension / side
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                // Only dark modules are painted; light ones show the white background.
                if (matrix[x, y]) {
                    drawRect(
                        color = Color.Black,
                        topLeft = Offset((x + QR_QUIET_MODULES) * cell, (y + QR_QUIET_MODULES) * cell),
                        size = Size(cell, cell),
                    )
                }
            }
        }
    }
}
