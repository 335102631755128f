package com.app.bustest.androidServices;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Started only through Intents (alarms or callers): each run refreshes one widget and, while
 * inside the programmed window, schedules itself again 30 seconds later.
 */
public class ServicioActualizacionesProgramadas extends Service {

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; the service is only started.
		return null;
	}

	/**
	 * Metodo que se llamara a la creacion del servicio de actualizacion de
	 * widget
	 */
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Metodo que determina si la fecha actual se encuentra dentro del
	 * intervalo de la alarma programada (inicio + duracion en minutos)
	 * 
	 * @param fechaInicioAlarma
	 * @param duracion
	 * @return
	 */
	private boolean necesitoAlarmaParcial(
			GregorianCalendar fechaInicioAlarma, int duracion) {
		GregorianCalendar fechaActual = new GregorianCalendar();
		// A start still ahead today belongs to yesterday's window, which may run past midnight.
		if (fechaInicioAlarma.after(fechaActual))
			fechaInicioAlarma.add(Calendar.DAY_OF_MONTH, -1);
		// Cloned so adding the duration does not move the caller's start time.
		GregorianCalendar fechaFinAlarma = (GregorianCalendar) fechaInicioAlarma
				.clone();
		fechaFinAlarma.add(Calendar.MINUTE, duracion);

		// Both bounds are exclusive. Example: start 08:00, duracion 30 is true only strictly
		// between 08:00 and 08:30; a duracion of 0 is never true.
		return (fechaActual.after(fechaInicioAlarma) && fechaActual
				.before(fechaFinAlarma));
	}

	/**
	 * Crea alarma parcial: Se crea una alarma parcial que se dispara a los 30
	 * segundos.
	 * 
	 * @param widgetId
	 * @param duracion
	 * @param horaInicioAlarma
	 * @param minutosInicioAlarma
	 * @param requestCodePendingIntent
	 * @param esAlarmaParcial
	 */
	private void crearAlarmaParcial(int widgetId, int duracion,
			int horaInicioAlarma, int minutosInicioAlarma,
			int requestCodePendingIntent, boolean esAlarmaParcial) {

		/** se crea un nuevo intent **/
		Intent intentUpdate = new Intent(this,
				ServicioActualizacionesProgramadas.class);
		
		/*** Casuistica para generacion de nuevo requestCodePendingIntent ***/
		if (!esAlarmaParcial) {
			// A first, non-partial alarm gets a decimal 5 appended to its request code (12
			// becomes 125, -1 becomes -15). Main codes end in the alarm index 0 to 3, so the
			// partial alarm's PendingIntent matches no widget's main alarm. A code of 214748365
			// or more overflows int and parseInt throws.
			requestCodePendingIntent = Integer
					.parseInt(String
							.valueOf(requestCodePendingIntent)
							+ "5");
			// Se indica que se trata de una primera alarma parcial.
		}
		/********************************************************************/

		/** se agrega un campo al intent **/
		intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				widgetId);
		intentUpdate.putExtra("duracion", duracion);
		// Always true, so the next run keeps this request code instead of appending another 5,
		// and every later reschedule reuses the same PendingIntent.
		intentUpdate.putExtra("esAlarmaParcial", true);
		intentUpdate.putExtra("requestCodePendingIntent",
				requestCodePendingIntent);
		intentUpdate.putExtra("horaInicioAlarma", horaInicioAlarma);
		intentUpdate
				.putExtra("minutosInicioAlarma", minutosInicioAlarma);

		/*** Se crea un pending intent ***/
		PendingIntent pintent = PendingIntent
				.getService(this, requestCodePendingIntent,
						intentUpdate, PendingIntent.FLAG_UPDATE_CURRENT);

		/** Manager de alarmas **/
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		/** seteo calendario para intervalo necesario en caso de ser alarma parcial **/
		GregorianCalendar fechaInicioAlarmaParcial = new GregorianCalendar();
		// One-shot alarm 30 seconds ahead; the chain of partial alarms repeats only while each run
		// still falls inside the window.
		fechaInicioAlarmaParcial.add(Calendar.SECOND, 30);

		am.set(AlarmManager.RTC_WAKEUP,
				fechaInicioAlarmaParcial.getTimeInMillis(), pintent);

	}

	/**
	 * Actualiza Widget segun id y si se trata de una actualizacion automatica
	 * 
	 * @param widgetId
	 * @param esActualizacionAutomatica
	 */
	void actualizarWidget(int widgetId, boolean esActualizacionAutomatica) {
		Intent intentUpdate = new Intent("com.app.bustest.ACTUALIZAR_WIDGET");
		intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				widgetId);
		intentUpdate.putExtra("esActualizacionAutomatica",
				esActualizacionAutomatica);
		sendBroadcast(intentUpdate);
	}

	/**
	 * Actualiza el widget y, si se esta dentro del intervalo de la alarma
	 * programada, programa una nueva alarma parcial.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			super.onStartCommand(intent, flags, startId);

			/** datos propios del servicio **/
			int widgetId = intent
					.getIntExtra(
							AppWidgetManager.EXTRA_APPWIDGET_ID,
							-1);
			int duracion = intent.getIntExtra("duracion", 0);
			int horaInicioAlarma = intent.getIntExtra(
					"horaInicioAlarma", -1);
			int minutosInicioAlarma = intent.getIntExtra(
					"minutosInicioAlarma", -1);
			int requestCodePendingIntent = intent.getIntExtra(
					"requestCodePendingIntent", -1);
			boolean esAlarmaParcial = intent.getBooleanExtra(
					"esAlarmaParcial", false);

			// TODO controlar los -1 y 0

			/** se setea en calendario la hora de inicio de alarma programada **/
			GregorianCalendar fechaInicioAlarmaPrincipal = new GregorianCalendar();
			// The start is set on today's date. The calendar is lenient, so a missing hour or
			// minute of -1 rolls back: hour -1 with minute -1 gives 22:59 of the previous day.
			fechaInicioAlarmaPrincipal.set(Calendar.HOUR_OF_DAY,
					horaInicioAlarma);
			fechaInicioAlarmaPrincipal.set(Calendar.MINUTE,
					minutosInicioAlarma);
			fechaInicioAlarmaPrincipal.set(Calendar.SECOND, 0);
			fechaInicioAlarmaPrincipal.set(Calendar.MILLISECOND, 0);

			/**
			 * caso en el que estemos en tiempo operativo de la alarma se crea
			 * alarma parcial
			 **/
			if (necesitoAlarmaParcial(fechaInicioAlarmaPrincipal, duracion)) {

				// Se efectua la actualizacion del widget.
				actualizarWidget(widgetId, true);

				// Creo alarma parcial
				crearAlarmaParcial(widgetId, duracion, horaInicioAlarma,
						minutosInicioAlarma, requestCodePendingIntent,
						esAlarmaParcial);

			} else {
				// Outside the window no alarm is created, which ends the 30-second chain.
				actualizarWidget(widgetId, false);
			}
			/** fin casuistica si necesito una alarma parcial **/
		} catch (Throwable t) {
		}
		// The work is done, so the service stops. If the process is killed the service is not
		// recreated; the next alarm starts it again.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

}
