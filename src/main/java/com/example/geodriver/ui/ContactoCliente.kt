package com.example.geodriver.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.example.geodriver.core.ClienteEnCurso
import com.example.geodriver.core.ServicioPendiente

/** Contacto con el cliente en curso por WhatsApp. */
object ContactoCliente {

    /**
     * Abre el chat de WhatsApp con el teléfono del cliente en curso.
     * Sin número se avisa y no se abre nada.
     */
    fun abrirChat(context: Context, servicio: ServicioPendiente) {
        val telefono = ClienteEnCurso.telefono
        if (telefono.isNullOrBlank()) {
            Toast.makeText(context, "Sin teléfono del cliente", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            val url = "https://api.whatsapp.com/send?phone=" + telefono
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            Toast.makeText(context, "No se pudo abrir WhatsApp", Toast.LENGTH_SHORT).show()
        }
    }
}
