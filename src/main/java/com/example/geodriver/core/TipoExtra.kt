package com.example.geodriver.core

// Tipos de EXTRAS que el pasajero puede pedir, cada uno con su emoji y su
// etiqueta legible.
enum class TipoExtra(val emoji: String, val label: String) {
    /**
     * Declaration order sets ordinal and values() order, and renaming a constant changes name(),
     * so values saved by name would stop matching.
     */
    CARRO_GRANDE("🚐", "Carro grande"),
    MASCOTA("🐾", "Mascota"),
    MALETA("🧳", "Equipaje"),
    BEBE("👶", "Bebé"),
    DISCAPACIDAD("♿", "Accesibilidad"),
    NOCTURNO("🌙", "Nocturno"),
    URGENTE("⚡", "Urgente"),
    AEROPUERTO("✈️", "Aeropuerto"),
    EFECTIVO("💵", "Efectivo"),
    DOMICILIO("📦", "Domicilio"),
    BILLETE("💴", "Billete"),
    HORA_ESPECIFICA("🕐", "Hora específica"),
    PORTERIA("🏢", "Portería"),
    PERSONAS("👥", "Personas"),
}
