/*
 * Runs the bus widget end to end in Robolectric. colocarWidget creates a widget in the shadow host
 * and writes its stop and schedules as Gson JSON under the "widgets" preference keys. Broadcasts
 * and clicks then drive the widget, Sistema runs the services they start, and the assertions read
 * the views the host last drew. The bus server starts before each test, and network state, alarms
 * and broadcast history come from Robolectric's shadows. The tests cover drawing a stop and its
 * times, the ad on every tenth manual refresh, the web link, missing network or data, alarm-driven
 * refreshes, deletion, missing schedules and the reboot path.
 */
package com.app.bustest.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.bustest.R;
import com.app.bustest.androidServices.Sistema;
import com.app.bustest.model.ActualizacionProgramada;
import com.app.bustest.model.Parada;
import com.app.bustest.publicidad.IntersticialActivity;
import com.app.bustest.services.BusService;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import emt.ServidorEmt;

@RunWith(RobolectricTestRunner.class)
public class BusWidgetTest {

	/**
	 * This is the action of the broadcast that refreshes one widget; the widget id travels in
	 * EXTRA_APPWIDGET_ID.
	 */
	private static final String ACTUALIZAR = "com.app.bustest.ACTUALIZAR_WIDGET";

	private ServidorEmt emt;
	private Context ctx;
	private ShadowAppWidgetManager host;
	private AlarmManager alarmas;
	/**
	 * The network info is captured in setUp so that sinRed(false) can restore the original
	 * connection.
	 */
	private NetworkInfo red;

	@Before
	public void setUp() throws Exception {
		emt = Sistema.arrancarEmt();
		ctx = RuntimeEnvironment.getApplication();
		host = shadowOf(AppWidgetManager.getInstance(ctx));
		alarmas = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		red = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	@After
	public void tearDown() {
		emt.parar();
	}

	/** Places a widget and stores its stop and schedule as the configuration screen's Aceptar does. */
	private int colocarWidget(String idLinea, int parada, ActualizacionProgramada... programadas) throws Exception {
		int widgetId = host.createWidget(BusWidget.class, R.layout.bus_widget_main);
		BusService servicio = new BusService(ctx);
		servicio.getLineas(1);
		Parada elegida = servicio.getParadasDestino(servicio.getDestinos(idLinea).get(0)).get(parada);
		ArrayList<ActualizacionProgramada> lista = new ArrayList<ActualizacionProgramada>(List.of(programadas));
		// commit writes synchronously, so the stored stop is in place before the first refresh
		// broadcast.
		ctx.getSharedPreferences("widgets", 0).edit()
				.putString("parada_" + widgetId, new Gson().toJson(elegida))
				.putString("actualizaciones_" + widgetId, new Gson().toJson(lista))
				.commit();
		return widgetId;
	}

	private void enviar(Intent intent) {
		ctx.sendBroadcast(intent);
		// Idling the main looper runs the broadcast's receivers before the test reads the views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void actualizar(int widgetId) {
		enviar(new Intent(ACTUALIZAR).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
	}

	private View vista(int widgetId, int id) {
		return host.getViewFor(widgetId).findViewById(id);
	}

	private String texto(int widgetId, int id) {
		return ((TextView) vista(widgetId, id)).getText().toString();
	}

	private int bala(int widgetId, int fila) {
		// Status images are looked up by name (imgEstadoActualizacion0, imgEstadoActualizacion1,
		// and so on), so one helper covers every schedule row. The drawable's resource id tells
		// red from green.
		ImageView imagen = (ImageView) vista(widgetId, ctx.getResources().getIdentifier("imgEstadoActualizacion" + fila, "id", ctx.getPackageName()));
		return shadowOf(imagen.getDrawable()).getCreatedFromResId();
	}

	private Intent ultimaActualizacion() {
		List<Intent> enviados = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The loop walks back from the newest broadcast so that the latest refresh request is
		// returned, or null if none was sent.
		for (int i = enviados.size() - 1; i >= 0; i--) {
			if (ACTUALIZAR.equals(enviados.get(i).getAction())) {
				return enviados.get(i);
			}
		}
		return null;
	}

	private void sinRed(boolean sinRed) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Offline means no active network at all; going back online restores the info captured in
		// setUp.
		shadowOf(cm).setActiveNetworkInfo(sinRed ? null : red);
	}

	private static ActualizacionProgramada dentroDeVentana() {
		GregorianCalendar ahora = new GregorianCalendar();
		// This schedule starts at the current hour and minute and lasts 30 minutes, so now falls
		// inside its window.
		return new ActualizacionProgramada(ahora.get(Calendar.HOUR_OF_DAY), ahora.get(Calendar.MINUTE), 30);
	}

	private static ActualizacionProgramada fueraDeVentana() {
		GregorianCalendar ahora = new GregorianCalendar();
		// This schedule starts two hours ahead and lasts 5 minutes, so now is outside its window.
		// The % 24 wraps late hours; for example, hour 23 gives 1.
		return new ActualizacionProgramada((ahora.get(Calendar.HOUR_OF_DAY) + 2) % 24, ahora.get(Calendar.MINUTE), 5);
	}

	@Test
	public void actualizacionPintaParadaYTiemposDeSuLinea() throws Exception {
		ActualizacionProgramada programada = fueraDeVentana();
		int widgetId = colocarWidget("1", 2, programada);

		actualizar(widgetId);

		assertEquals("1", texto(widgetId, R.id.txtLineaWidget));
		assertEquals("Estacion Norte", texto(widgetId, R.id.txtDestinoWidget));
		assertEquals("Mercado Central", texto(widgetId, R.id.txtParadaWidget));
		assertEquals("103", texto(widgetId, R.id.txtCodigoParada));
		assertTrue(texto(widgetId, R.id.txtHoraUltimaActualizacion).matches("\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		// The stop's labels are already drawn by this point. This single service is the times
		// request, and its reply fills the rows below.
		assertEquals(1, Sistema.ejecutarServicios());

		assertEquals("0min.", texto(widgetId, R.id.txtTiempoBus0));
		assertEquals("Prox. Parada", texto(widgetId, R.id.txtDistanciaBus0));
		assertEquals("2min.", texto(widgetId, R.id.txtTiempoBus1));
		assertEquals("800m.", texto(widgetId, R.id.txtDistanciaBus1));
		assertEquals(View.VISIBLE, vista(widgetId, R.id.layoutTiemposFila1).getVisibility());
		// The single schedule fills row 0 with its start time and duration, and row 1 stays
		// invisible. The red bullet shows that now is outside the window.
		assertEquals(String.format("%02d:%02d(5m  )", programada.getHora(), programada.getMinutos()),
				texto(widgetId, R.id.txtHoraActualizacion0));
		assertEquals(View.VISIBLE, vista(widgetId, R.id.layoutActualizacion0).getVisibility());
		assertEquals(View.INVISIBLE, vista(widgetId, R.id.layoutActualizacion1).getVisibility());
		assertEquals(R.drawable.bulletred, bala(widgetId, 0));
		assertEquals(View.GONE, vista(widgetId, R.id.layoutTxtError).getVisibility());
	}

	@Test
	public void cadaDecimaPulsacionDeActualizarAbreLaPublicidad() throws Exception {
		int widgetId = colocarWidget("1", 0);
		actualizar(widgetId);
		List<Integer> abrenPublicidad = new ArrayList<Integer>();

		// There are twenty manual presses after one initial refresh, and the ad screen must open
		// on presses 10 and 20 only.
		for (int pulsacion = 1; pulsacion <= 20; pulsacion++) {
			vista(widgetId, R.id.BtnActualizar).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedActivity consumes the queue, so each press sees only the activity it
			// started.
			Intent actividad = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (actividad != null && actividad.getComponent().getClassName().equals(IntersticialActivity.class.getName())) {
				abrenPublicidad.add(pulsacion);
			}
		}

		assertEquals(List.of(10, 20), abrenPublicidad);
		assertTrue(ultimaActualizacion().getBooleanExtra("actualizoDesdeBoton", false));
		// The 21 services are the initial refresh plus one times request for each press.
		assertEquals(21, Sistema.ejecutarServicios());
	}

	@Test
	public void enlaceEmtAbreLaWeb() throws Exception {
		int widgetId = colocarWidget("1", 0);
		actualizar(widgetId);

		// The link text opens the bus company's web page through an ACTION_VIEW intent.
		vista(widgetId, R.id.txtEMTEnlace).performClick();

		Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.emtmadrid.es/", web.getDataString());
	}

	@Test
	public void sinRedAvisaSinPedirTiemposYFalloDeTiemposAvisa() throws Exception {
		int widgetId = colocarWidget("41", 1);

		sinRed(true);
		actualizar(widgetId);
		assertEquals(ctx.getString(R.string.remoteView_error_Internet), texto(widgetId, R.id.txtError));
		assertEquals(View.VISIBLE, vista(widgetId, R.id.layoutTxtError).getVisibility());
		// While offline, the widget shows the network error and starts no times service.
		assertEquals(0, Sistema.ejecutarServicios());

		sinRed(false);
		emt.parar();
		actualizar(widgetId);
		// Back online with the server down, the times request runs and fails, and the widget shows
		// the times error instead.
		assertEquals(1, Sistema.ejecutarServicios());
		assertEquals(ctx.getString(R.string.remoteView_error_datosTiempoBus), texto(widgetId, R.id.txtError));
		assertEquals(View.VISIBLE, vista(widgetId, R.id.layoutTxtError).getVisibility());
	}

	@Test
	public void alarmaDentroDeSuVentanaActualizaEnAutomaticoYVuelveA30Segundos() throws Exception {
		ActualizacionProgramada dentro = dentroDeVentana();
		int widgetDentro = colocarWidget("1", 1, dentro);
		int widgetFuera = colocarWidget("1", 1, fueraDeVentana());
		// Only widgetDentro gets an alarm here, a daily one for its single schedule, so the first
		// scheduled alarm is its own.
		GestionAlarmas.crearAlarmas(ctx, widgetDentro, new ArrayList<ActualizacionProgramada>(List.of(dentro)));

		shadowOf(alarmas).fireAlarm(shadowOf(alarmas).getScheduledAlarms().get(0));
		Sistema.ejecutarServicios();

		// An alarm firing inside its window sends an automatic refresh and turns the row's bullet
		// green.
		assertTrue(ultimaActualizacion().getBooleanExtra("esActualizacionAutomatica", false));
		assertEquals(R.drawable.bulletgreen, bala(widgetDentro, 0));
		vista(widgetDentro, R.id.BtnActualizar).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A press while the window is open still counts as automatic, and it schedules a one-shot
		// alarm, which is found by its zero interval.
		assertTrue(ultimaActualizacion().getBooleanExtra("esActualizacionAutomatica", false));
		ScheduledAlarm parcial = null;
		for (ScheduledAlarm alarma : shadowOf(alarmas).getScheduledAlarms()) {
			if (alarma.getIntervalMs() == 0) {
				parcial = alarma;
			}
		}
		// The one-shot's request code is the widget id with "0" and "5" appended as text, so
		// widget 3 gives 305. It must fire within 30 seconds but more than 25 seconds from now.
		assertEquals(Integer.parseInt(widgetDentro + "0" + "5"), shadowOf(parcial.operation).getRequestCode());
		long dentroDe = parcial.getTriggerAtMs() - System.currentTimeMillis();
		assertTrue(dentroDe > 25000 && dentroDe <= 30000);

		// Runs the refresh services still queued before the test switches to the other widget.
		Sistema.ejecutarServicios();
		GestionAlarmas.eliminarAlarmas(ctx, widgetDentro);
		// After widgetDentro's alarms are deleted, only widgetFuera's daily alarm is scheduled, so
		// the next firing is that one.
		GestionAlarmas.crearAlarmas(ctx, widgetFuera, new ArrayList<ActualizacionProgramada>(List.of(fueraDeVentana())));
		shadowOf(alarmas).fireAlarm(shadowOf(alarmas).getScheduledAlarms().get(0));
		Sistema.ejecutarServicios();

		// Outside the window the alarm's refresh is not automatic and the bullet is red. The loop
		// then shows that every remaining alarm repeats daily, so no one-shot alarm is left.
		assertFalse(ultimaActualizacion().getBooleanExtra("esActualizacionAutomatica", true));
		assertEquals(widgetFuera, ultimaActualizacion().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals(R.drawable.bulletred, bala(widgetFuera, 0));
		for (ScheduledAlarm alarma : shadowOf(alarmas).getScheduledAlarms()) {
			assertEquals(AlarmManager.INTERVAL_DAY, alarma.getIntervalMs());
		}
	}

	@Test
	public void widgetBorradoPierdeSusPreferenciasYAlarmas() throws Exception {
		ArrayList<ActualizacionProgramada> lista = new ArrayList<ActualizacionProgramada>(List.of(dentroDeVentana(), fueraDeVentana()));
		int widgetId = colocarWidget("1", 1, lista.get(0), lista.get(1));
		GestionAlarmas.crearAlarmas(ctx, widgetId, lista);
		shadowOf(alarmas).fireAlarm(shadowOf(alarmas).getScheduledAlarms().get(0));
		// The firing inside the window adds one alarm. The count of 4 below is therefore this
		// widget's two daily alarms, that added alarm, and the other widget's single alarm.
		Sistema.ejecutarServicios();
		// Another widget, whose id is this one's followed by 1: its alarm must outlive this one.
		GestionAlarmas.crearAlarmas(ctx, Integer.parseInt(widgetId + "1"), new ArrayList<ActualizacionProgramada>(List.of(fueraDeVentana())));
		assertEquals(4, shadowOf(alarmas).getScheduledAlarms().size());

		// Deleting the widget removes both stored keys and this widget's three alarms. Only the
		// other widget's alarm remains, and its code is that widget's id followed by "0"; for
		// example, widget 71 gives 710.
		enviar(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));

		SharedPreferences prefs = ctx.getSharedPreferences("widgets", 0);
		assertNull(prefs.getString("parada_" + widgetId, null));
		assertNull(prefs.getString("actualizaciones_" + widgetId, null));
		assertEquals(1, shadowOf(alarmas).getScheduledAlarms().size());
		assertEquals(Integer.parseInt(widgetId + "1" + "0"), shadowOf(shadowOf(alarmas).getScheduledAlarms().get(0).operation).getRequestCode());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void paradaSinActualizacionesGuardadasSePintaYSeReconfigura() throws Exception {
		int widgetId = colocarWidget("1", 2);
		// Removing the schedule key leaves a widget with a stop but no schedules.
		ctx.getSharedPreferences("widgets", 0).edit().remove("actualizaciones_" + widgetId).commit();

		actualizar(widgetId);
		assertEquals(1, Sistema.ejecutarServicios());

		assertEquals("Mercado Central", texto(widgetId, R.id.txtParadaWidget));
		assertEquals("0min.", texto(widgetId, R.id.txtTiempoBus0));
		// With no schedules, row 0 stays invisible, and the configuration screen then shows the
		// schedule count as 0.
		assertEquals(View.INVISIBLE, vista(widgetId, R.id.layoutActualizacion0).getVisibility());
		vista(widgetId, R.id.BtnConfigurar).performClick();
		Intent configurar = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ConfigWidgetActivity actividad = Robolectric.buildActivity(ConfigWidgetActivity.class, configurar).setup().get();
		assertEquals("0", ((ListPreference) actividad.findPreference("numeroActualizacionesProgramadas")).getValue());
	}

	@Test
	public void arranqueRehaceLasAlarmasYSinRedEsperaALaConexion() throws Exception {
		// widget1 has two schedules and widget2 has one. Boot rebuilds one daily alarm per
		// schedule, coded as the widget id plus the schedule index as text; for example, widget 4
		// gives 40 and 41.
		int widget1 = colocarWidget("1", 0, fueraDeVentana(), dentroDeVentana());
		int widget2 = colocarWidget("2", 1, fueraDeVentana());
		SharedPreferences global = ctx.getSharedPreferences("appGlobalSharedPreference", 0);

		sinRed(true);
		enviar(new Intent(Intent.ACTION_BOOT_COMPLETED));

		List<Integer> codigos = new ArrayList<Integer>();
		for (ScheduledAlarm alarma : shadowOf(alarmas).getScheduledAlarms()) {
			codigos.add(shadowOf(alarma.operation).getRequestCode());
		}
		// Both lists are sorted because the order in which the alarms are scheduled is not part of
		// the check.
		codigos.sort(null);
		List<Integer> esperados = new ArrayList<Integer>(List.of(
				Integer.parseInt(widget1 + "0"), Integer.parseInt(widget1 + "1"), Integer.parseInt(widget2 + "0")));
		esperados.sort(null);
		assertEquals(esperados, codigos);
		// Booting while offline sets this flag, so the next connectivity change refreshes the
		// widgets.
		assertTrue(global.getBoolean("primerArranqueSinInternet", false));

		sinRed(false);
		enviar(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(2, Sistema.ejecutarServicios());
		assertEquals("1min.", texto(widget2, R.id.txtTiempoBus0));
		assertFalse(global.getBoolean("primerArranqueSinInternet", true));

		// The flag is now cleared, so another connectivity change starts nothing.
		enviar(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(0, Sistema.ejecutarServicios());
	}
}
