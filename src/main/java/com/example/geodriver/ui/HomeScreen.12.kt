package com.example.geodriver.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import com.example.geodriver.core.EstadoPermisos
import com.example.geodriver.core.FloatingServiceQueue
import com.example.geodriver.core.ServicioPendiente
import org.maplibre.android.maps.MapView

// State readers and writers, plus wrappers that re-invoke the home screen's composables with the same arguments.
private fun TarjetaApartadoValor(state: MutableState<Boolean>): Boolean  { return state.value }
/**
 * Writing value schedules recomposition of every scope that read this state, including writes made
 * from click callbacks.
 */
private fun TarjetaApartadoSetValue(state: MutableState<Boolean>, value: Boolean)  { state.value = value }
/**
 * Reading value inside a composition registers the read against the calling composable, so that
 * caller recomposes when the state changes.
 */
private fun HomeScreenTexto(state: State<String>): String  { return state.value }
private fun HomeScreenPermisos(state: State<EstadoPermisos.Estado>): EstadoPermisos.Estado  { return state.value }
/**
 * doubleValue is used instead of value so the Double is not boxed on each write.
 */
private fun HomeScreenSetDouble(state: androidx.compose.runtime.MutableDoubleState, value: Double)  { state.doubleValue = value }
/**
 * intValue avoids boxing the Int on each write.
 */
private fun HomeScreenSetInt(state: androidx.compose.runtime.MutableIntState, value: Int)  { state.intValue = value }
private fun HomeScreenServicios(state: State<List<FloatingServiceQueue.TarjetaServicio>>): List<FloatingServiceQueue.TarjetaServicio>  { return state.value }
/**
 * A null count is returned unchanged, so the caller must handle it.
 */
private fun HomeScreenContadorUno(state: State<Int?>): Int?  { return state.value }
private fun HomeScreenContadorDos(state: State<Int?>): Int?  { return state.value }
private fun InterruptorFraccionDp(state: State<Dp>): Dp  { return state.value }
private fun InterruptorColor(state: State<Color>): Color  { return state.value }
private fun ListaServiciosTarjetasValor(state: State<List<FloatingServiceQueue.TarjetaServicio>>): List<FloatingServiceQueue.TarjetaServicio>  { return state.value }
private fun DeslizarSetInt(state: androidx.compose.runtime.MutableIntState, value: Int)  { state.intValue = value }
private fun AnilloTiempoValor(state: State<Float>): Float  { return state.value }
/**
 * Passing null clears the held MapView.
 */
private fun MiniMapaSetView(state: MutableState<MapView?>, value: MapView?)  { state.value = value }
private fun CirculoPulsanteValorUno(state: State<Float>): Float  { return state.value }
private fun CirculoPulsanteValorDos(state: State<Float>): Float  { return state.value }
@Composable private fun AnilloTiempoVista(fraccion: Float, color: Color, texto: String) { AnilloTiempo(fraccion, color, texto) }
/**
 * The three Int counts and three lambdas are passed by position, so they must stay in
 * BarraEstado's parameter order; swapping two of them still compiles.
 */
@Composable private fun BarraEstadoVista(conectado: Boolean, pendientes: Int, activos: Int, libres: Int, onToggleConexion: () -> Unit, onToggleDisponible: () -> Unit, onAbrirMapa: () -> Unit) { BarraEstado(conectado, pendientes, activos, libres, onToggleConexion, onToggleDisponible, onAbrirMapa) }
@Composable private fun BotonCircularMarcaVista(icono: ImageVector, descripcion: String, onClick: () -> Unit, tamano: Dp, modifier: Modifier) { BotonCircularMarca(icono, descripcion, onClick, tamano, modifier) }
@Composable private fun CabeceraConductorVista(nombre: String, ganadoHoy: String, activo: Boolean) { CabeceraConductor(nombre, ganadoHoy, activo) }
@Composable private fun CirculoEstadoPulsanteVista(activo: Boolean, pulsando: Boolean, color: Color, destacado: Boolean) { CirculoEstadoPulsante(activo, pulsando, color, destacado) }
@Composable private fun DeslizarParaRechazarVista(habilitado: Boolean, onRechazar: () -> Unit, content: @Composable () -> Unit) { DeslizarParaRechazar(habilitado, onRechazar, content) }
@Composable private fun DivisorVista(grosor: Dp) { Divisor(grosor) }
@Composable private fun FichaAlertaVista(cantidad: Int) { FichaAlerta(cantidad) }
@Composable private fun FichaContadorVista(icono: ImageVector, cantidad: Int, descripcion: String) { FichaContador(icono, cantidad, descripcion) }
@Composable private fun InterruptorLibreOcupadoVista(activo: Boolean, onToggle: () -> Unit, ocupado: Boolean) { InterruptorLibreOcupado(activo, onToggle, ocupado) }
@Composable private fun MiniMapaHomeVista(modifier: Modifier, onExpandir: () -> Unit) { MiniMapaHome(modifier, onExpandir) }
/**
 * Both Long values are passed by position, so swapping primero and segundo still compiles.
 */
@Composable private fun TarjetaServicioVista(servicio: ServicioPendiente, primero: Long, segundo: Long, onTomar: () -> Unit, onRechazar: () -> Unit, onVerMapa: () -> Unit) { TarjetaServicio(servicio, primero, segundo, onTomar, onRechazar, onVerMapa) }
@Composable private fun TarjetaServicioContenidoVista(servicio: ServicioPendiente, primero: Long, segundo: Long, onTomar: () -> Unit, onVerMapa: () -> Unit) { TarjetaServicioContenido(servicio, primero, segundo, onTomar, onVerMapa) }
/**
 * A null content is forwarded as is.
 */
@Composable private fun TituloSeccionVista(texto: String, content: (@Composable () -> Unit)?) { TituloSeccion(texto, content) }
