/*
 * Drives the widget configuration screen under Robolectric with the bus server running. The group,
 * line, destination and stop lists are chosen in that order; each choice starts a request that
 * Sistema runs, so the next list fills. The schedule count reveals one category per schedule, each
 * with a start-time TimePreference and a duration list. Aceptar stores the stop and schedules
 * under the widget's keys, sets daily alarms, draws the widget and returns RESULT_OK, while
 * Cancelar or leaving without configuring removes that state. The helpers imitate the list and
 * time dialogs, and the tests cover a first setup, reconfiguration and failing requests.
 */
package com.app.bustest.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.app.bustest.R;
import com.app.bustest.androidServices.Sistema;
import com.app.bustest.model.ActualizacionProgramada;
import com.app.bustest.utils.preferences.TimePreference;

import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import emt.ServidorEmt;

@RunWith(RobolectricTestRunner.class)
public class ConfigWidgetActivityTest {

	private ServidorEmt emt;
	private Context ctx;
	private int widgetId;

	@Before
	public void setUp() throws Exception {
		emt = Sistema.arrancarEmt();
		ctx = RuntimeEnvironment.getApplication();
		// Each test gets a fresh widget id, and the screen is opened for that id.
		widgetId = shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(BusWidget.class, R.layout.bus_widget_main);
	}

	@After
	public void tearDown() {
		emt.parar();
	}

	/** Opens the screen for the new widget as the launcher does, and runs the groups request. */
	private ActivityController<ConfigWidgetActivity> abrir() {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(ctx, ConfigWidgetActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// setup takes the activity through create, start and resume, and the groups request it
		// starts is then run so the group list is filled.
		ActivityController<ConfigWidgetActivity> controlador = Robolectric.buildActivity(ConfigWidgetActivity.class, intent).setup();
		Sistema.ejecutarServicios();
		return controlador;
	}

	/** Picks a value as the ListPreference dialog does (change listener, then setValue), then runs the request it starts. */
	@SuppressWarnings("deprecation")
	private static void elegir(ConfigWidgetActivity actividad, String clave, String valor) {
		ListPreference lista = (ListPreference) actividad.findPreference(clave);
		Preference.OnPreferenceChangeListener oyente = lista.getOnPreferenceChangeListener();
		// A listener that returns false vetoes the pick, as the real dialog would, and the value
		// is left unchanged.
		if (oyente == null || oyente.onPreferenceChange(lista, valor)) {
			lista.setValue(valor);
		}
		// Runs whatever request the pick started, such as a chosen group's lines, so the next list
		// is filled when this returns.
		Sistema.ejecutarServicios();
	}

	@SuppressWarnings("deprecation")
	private static CharSequence[] entradas(ConfigWidgetActivity actividad, String clave) {
		return ((ListPreference) actividad.findPreference(clave)).getEntries();
	}

	private static void elegirParada103(ConfigWidgetActivity actividad) {
		elegir(actividad, "grupo", "1");
		elegir(actividad, "linea", "1");
		elegir(actividad, "destino", "1");
		elegir(actividad, "parada", "103");
	}

	/** Opens the TimePreference's dialog from the list, turns the picker and presses OK. */
	@SuppressWarnings("deprecation")
	private static void elegirHora(ConfigWidgetActivity actividad, String clave, int hora, int minutos) {
		Preference preferencia = actividad.findPreference(clave);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < actividad.getPreferenceScreen().getRootAdapter().getCount(); i++) {
			if (actividad.getPreferenceScreen().getRootAdapter().getItem(i) == preferencia) {
				// The preference is found by identity in the root adapter and clicked at its
				// position, which opens its dialog the way a tap would.
				actividad.getPreferenceScreen().onItemClick(actividad.getListView(), null, i, i);
			}
		}
		// The TimePicker is found in the dialog's view tree. Pressing the positive button makes
		// TimePreference store the hour and minute.
		AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
		TimePicker selector = buscarTimePicker(dialogo.getWindow().getDecorView());
		selector.setCurrentHour(hora);
		selector.setCurrentMinute(minutos);
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static TimePicker buscarTimePicker(View vista) {
		// Searches depth first and returns the first TimePicker found, or null when the tree has
		// none.
		if (vista instanceof TimePicker) {
			return (TimePicker) vista;
		}
		if (vista instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
				TimePicker encontrado = buscarTimePicker(((ViewGroup) vista).getChildAt(i));
				if (encontrado != null) {
					return encontrado;
				}
			}
		}
		return null;
	}

	private static void aceptar(ConfigWidgetActivity actividad) {
		actividad.findViewById(R.id.btnAceptarPie).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<ScheduledAlarm> alarmas() {
		return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	private static String horaDeAlarma(ScheduledAlarm alarma) {
		GregorianCalendar cuando = new GregorianCalendar();
		// Formats the trigger time in the local time zone, so a schedule at 8:30 reads 08:30:00.
		cuando.setTimeInMillis(alarma.getTriggerAtMs());
		return String.format("%02d:%02d:%02d", cuando.get(Calendar.HOUR_OF_DAY), cuando.get(Calendar.MINUTE), cuando.get(Calendar.SECOND));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void nuevoWidgetMuestraLosGruposConAceptarDeshabilitado() {
		ConfigWidgetActivity actividad = abrir().get();

		ListPreference grupo = (ListPreference) actividad.findPreference("grupo");
		assertTrue(grupo.isEnabled());
		// There are four group entries, the second with a trailing space, exactly as the screen
		// lists them. Aceptar stays disabled while no stop is chosen.
		assertArrayEquals(new CharSequence[] {"Red Diurna Convencional", "Red Universitaria ", "Red Nocturna", "Lineas Aeropuerto"},
				grupo.getEntries());
		assertFalse(actividad.findViewById(R.id.btnAceptarPie).isEnabled());
	}

	@Test
	public void elegirGrupoLineaDestinoYParadaHabilitaAceptar() {
		ConfigWidgetActivity actividad = abrir().get();
		View aceptar = actividad.findViewById(R.id.btnAceptarPie);

		elegir(actividad, "grupo", "1");
		assertArrayEquals(new CharSequence[] {"1: Plaza Mayor - Estacion Norte", "2: Puerta Sur - Universidad", "C1: Circular"},
				entradas(actividad, "linea"));
		elegir(actividad, "linea", "1");
		assertArrayEquals(new CharSequence[] {"Estacion Norte", "Plaza Mayor"}, entradas(actividad, "destino"));
		elegir(actividad, "destino", "1");
		assertArrayEquals(new CharSequence[] {"101 - Plaza Mayor", "102 - Calle Real", "103 - Mercado Central", "104 - Estacion Norte"},
				entradas(actividad, "parada"));
		// Even with the stop list filled, Aceptar waits for a stop to be chosen, and the last
		// request's progress dialog is closed.
		assertFalse(aceptar.isEnabled());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Choosing the stop is the last step, and it enables Aceptar.
		elegir(actividad, "parada", "103");
		assertTrue(aceptar.isEnabled());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void actualizacionesProgramadasMuestranSusCategoriasYSeGuardanAlAceptar() {
		ConfigWidgetActivity actividad = abrir().get();
		elegirParada103(actividad);

		// A count of 2 shows categories 1 and 2 only; 3 and 4 stay absent.
		elegir(actividad, "numeroActualizacionesProgramadas", "2");
		assertNotNull(actividad.findPreference("preferenceCategoryActualizacionProgramada1"));
		assertNotNull(actividad.findPreference("preferenceCategoryActualizacionProgramada2"));
		assertNull(actividad.findPreference("preferenceCategoryActualizacionProgramada3"));
		assertNull(actividad.findPreference("preferenceCategoryActualizacionProgramada4"));
		elegirHora(actividad, "horaInicioActualizacion_1", 7, 45);
		elegir(actividad, "duracionActualizacion_1", "15");
		elegirHora(actividad, "horaInicioActualizacion_2", 18, 5);
		elegir(actividad, "duracionActualizacion_2", "30");
		aceptar(actividad);

		// The schedules are stored as a JSON array in the order given, with hour, minutes and
		// duration as numbers, so 18:05 keeps minutes as 5.
		assertEquals("[{\"hora\":7,\"minutos\":45,\"duracion\":15},{\"hora\":18,\"minutos\":5,\"duracion\":30}]",
				ctx.getSharedPreferences("widgets", 0).getString("actualizaciones_" + widgetId, null));
	}

	@Test
	public void aceptarGuardaLaParadaProgramaAlarmasYActualizaElWidget() {
		ActivityController<ConfigWidgetActivity> controlador = abrir();
		ConfigWidgetActivity actividad = controlador.get();
		elegirParada103(actividad);
		elegir(actividad, "numeroActualizacionesProgramadas", "1");
		// Only the start time is set here, so the duration keeps its default.
		elegirHora(actividad, "horaInicioActualizacion_1", 8, 30);

		aceptar(actividad);

		assertTrue(ctx.getSharedPreferences("widgets", 0).getString("parada_" + widgetId, "").contains("\"nombreParada\":\"Mercado Central\""));
		// One schedule gives one alarm, repeating daily at its start time of 08:30:00.
		assertEquals(1, alarmas().size());
		assertEquals("08:30:00", horaDeAlarma(alarmas().get(0)));
		assertEquals(AlarmManager.INTERVAL_DAY, alarmas().get(0).getIntervalMs());
		View widget = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(widgetId);
		assertEquals("Mercado Central", ((TextView) widget.findViewById(R.id.txtParadaWidget)).getText().toString());
		// The widget is drawn at once with the stop's name, and the queued times request is the
		// one service left.
		assertEquals(1, Sistema.ejecutarServicios());
		assertEquals(Activity.RESULT_OK, shadowOf(actividad).getResultCode());
		assertEquals(widgetId, shadowOf(actividad).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(actividad.isFinishing());
	}

	@Test
	public void cancelarOSalirSinConfigurarBorraElWidget() {
		SharedPreferences prefs = ctx.getSharedPreferences("widgets", 0);
		// These existing keys and a 9:00 alarm for this widget id let the test see Cancelar remove
		// them.
		prefs.edit().putString("parada_" + widgetId, "{}").putString("actualizaciones_" + widgetId, "[]").commit();
		ArrayList<ActualizacionProgramada> restos = new ArrayList<ActualizacionProgramada>();
		restos.add(new ActualizacionProgramada(9, 0, 5));
		GestionAlarmas.crearAlarmas(ctx, widgetId, restos);

		ConfigWidgetActivity actividad = abrir().get();
		actividad.findViewById(R.id.btnCancelarPie).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(prefs.getString("parada_" + widgetId, null));
		assertNull(prefs.getString("actualizaciones_" + widgetId, null));
		// Cancelar removes both keys and every alarm of the widget, then closes the screen.
		assertTrue(alarmas().isEmpty());
		assertTrue(actividad.isFinishing());

		// Pressing Back and destroying the screen without Aceptar also removes the stored stop.
		prefs.edit().putString("parada_" + widgetId, "{}").commit();
		ActivityController<ConfigWidgetActivity> sinConfigurar = abrir();
		sinConfigurar.get().onBackPressed();
		sinConfigurar.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(prefs.getString("parada_" + widgetId, null));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void reconfigurarCargaLaParadaYProgramacionGuardadasYReemplazaLasAlarmas() {
		ConfigWidgetActivity primera = abrir().get();
		elegirParada103(primera);
		elegir(primera, "numeroActualizacionesProgramadas", "2");
		elegirHora(primera, "horaInicioActualizacion_1", 7, 45);
		elegir(primera, "duracionActualizacion_1", "15");
		elegirHora(primera, "horaInicioActualizacion_2", 18, 5);
		elegir(primera, "duracionActualizacion_2", "30");
		aceptar(primera);
		// Runs the times request left by the first Aceptar so that it does not count in the check
		// below.
		Sistema.ejecutarServicios();
		// What the list preferences kept is cleared, so what shows comes from the stored stop.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit();

		View widget = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(widgetId);
		widget.findViewById(R.id.BtnConfigurar).performClick();
		Intent configurar = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The widget's configure button marks its intent as a reconfiguration.
		assertTrue(configurar.getBooleanExtra("esReconfiguracion", false));
		ActivityController<ConfigWidgetActivity> controlador = Robolectric.buildActivity(ConfigWidgetActivity.class, configurar).setup();
		// Opening for reconfiguration starts one request, and its reply restores every list from
		// the stored stop and schedules.
		assertEquals(1, Sistema.ejecutarServicios());
		ConfigWidgetActivity actividad = controlador.get();

		assertEquals(4, entradas(actividad, "grupo").length);
		assertEquals("1", ((ListPreference) actividad.findPreference("grupo")).getValue());
		assertEquals("1: Plaza Mayor - Estacion Norte", ((ListPreference) actividad.findPreference("linea")).getEntry());
		assertEquals("Estacion Norte", ((ListPreference) actividad.findPreference("destino")).getEntry());
		assertEquals("103 - Mercado Central", ((ListPreference) actividad.findPreference("parada")).getEntry());
		assertEquals("2", ((ListPreference) actividad.findPreference("numeroActualizacionesProgramadas")).getValue());
		TimePreference hora2 = (TimePreference) actividad.findPreference("horaInicioActualizacion_2");
		assertEquals(18, hora2.getHour());
		assertEquals(5, hora2.getMinute());
		assertEquals("30", ((ListPreference) actividad.findPreference("duracionActualizacion_2")).getValue());
		// No progress dialog stays open, and Aceptar is enabled at once because a stop is already
		// chosen.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(actividad.findViewById(R.id.btnAceptarPie).isEnabled());

		// Lowering the count to one and saving replaces both old alarms with a single alarm at
		// 06:00:00.
		elegir(actividad, "numeroActualizacionesProgramadas", "1");
		elegirHora(actividad, "horaInicioActualizacion_1", 6, 0);
		aceptar(actividad);

		assertEquals(1, alarmas().size());
		assertEquals("06:00:00", horaDeAlarma(alarmas().get(0)));
	}

	@Test
	public void peticionFallidaMuestraSuErrorYCierraElProgreso() throws Exception {
		ConfigWidgetActivity actividad = abrir().get();

		// Each step stops the server just before its pick, so only that request fails. Its toast
		// names what could not be loaded, and the progress dialog is closed.
		emt.parar();
		elegir(actividad, "grupo", "1");
		assertEquals(ctx.getString(R.string.error_obtencionLineas), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// A new server is started so this pick succeeds and the next step can be tested;
		// arrancarEmt also sets emt.url to the new port.
		emt = Sistema.arrancarEmt();
		elegir(actividad, "grupo", "1");
		emt.parar();
		elegir(actividad, "linea", "2");
		assertEquals(ctx.getString(R.string.error_obtencionDestinos), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		emt = Sistema.arrancarEmt();
		elegir(actividad, "linea", "2");
		emt.parar();
		// The stored route is gone too (the app's data was cleared), so the stops need the service.
		ctx.deleteDatabase("DBBusApp");
		elegir(actividad, "destino", "2");
		assertEquals(ctx.getString(R.string.error_obtencionParadas), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
