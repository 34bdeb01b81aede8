package app.sylerix.movil.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Bloque: título con botón "Corregir" + contenido editable. */
@Composable
private fun SeccionEditable(titulo: String, editando: Boolean, alEditar: () -> Unit, alCancelar: () -> Unit,
                            contenido: @Composable ColumnScope.(Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) fills leftover width, pushing the button to the end.
        Column(Modifier.weight(1f)) { TituloSeccion(titulo) }
        // No editing state is kept here; the caller must flip editando inside alEditar and
        // alCancelar.
        TextButton(onClick = { if (editando) alCancelar() else alEditar() }) {
            Text(if (editando) "Cancelar" else "\u270f\ufe0f Corregir", fontSize = 13.sp)
        }
    }
    // Content gets the same flag, to switch between reading and editing.
    Tarjeta { contenido(editando) }
}

@Composable
private fun Campo(etiqueta: String, valor: String, teclado: KeyboardType = KeyboardType.Text,
          alCambiar: (String) -> Unit) {
    // teclado only picks the on-screen keyboard; typed text reaches alCambiar unchecked.
    OutlinedTextField(value = valor, onValueChange = alCambiar, label = { Text(etiqueta) },
        singleLine = true, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        keyboardOptions = KeyboardOptions(keyboardType = teclado))
}
