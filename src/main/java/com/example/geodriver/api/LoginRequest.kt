package com.example.geodriver.api

// ─────────────────────────────────────────────────────────
// REQUESTS (datos que mandamos al backend)
// ─────────────────────────────────────────────────────────

data class LoginRequest(val telefono: String, val password: String)
