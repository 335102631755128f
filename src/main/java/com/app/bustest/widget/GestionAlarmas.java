/*
 * Schedules and cancels daily repeating wake-up alarms that start
 * ServicioActualizacionesProgramadas for one widget. crearAlarmas registers one PendingIntent per
 * scheduled update, and eliminarAlarmas cancels them by rebuilding the same request codes. Both
 * methods must use the same request-code scheme, because the PendingIntents are matched by request
 * code and target service.
 */
package com.app.bustest.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import com.app.bustest.androidServices.ServicioActualizacionesProgramadas;
import com.app.bustest.model.ActualizacionProgramada;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class GestionAlarmas
{
	//Crear las alarmas al programar el widget.
	static void crearAlarmas(Context ctx,int appWidgetId,ArrayList <ActualizacionProgramada> listaActualizacionesProgramadas)
	{
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent intentUpdate;
		PendingIntent pintent;
		Calendar fechaActual,fechaInicioAlarma;
		int horaActual,minutoActual;
		
		for(int i=0; i<listaActualizacionesProgramadas.size(); i++)
		{
			ActualizacionProgramada actualizacionProgramadaAux = listaActualizacionesProgramadas.get(i);
			
			intentUpdate = new Intent(ctx, ServicioActualizacionesProgramadas.class);
			intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
			intentUpdate.putExtra("duracion", actualizacionProgramadaAux.getDuracion());
			intentUpdate.putExtra("esAlarmaParcial",false);
			
			String idWidgetString = String.valueOf(appWidgetId);
			// The code is the widget id and list index joined as text, so widget 12 at index 3
			// gives 123.
			int requestCodePendingIntent=Integer.parseInt(idWidgetString + i);
			intentUpdate.putExtra("requestCodePendingIntent",requestCodePendingIntent);
			intentUpdate.putExtra("horaInicioAlarma",actualizacionProgramadaAux.getHora());
			intentUpdate.putExtra("minutosInicioAlarma",actualizacionProgramadaAux.getMinutos());
			
			// FLAG_UPDATE_CURRENT makes an existing PendingIntent with this code carry the new
			// extras.
			pintent = PendingIntent.getService(ctx,requestCodePendingIntent, intentUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
		
			fechaActual=new GregorianCalendar();
			fechaInicioAlarma=new GregorianCalendar();
			fechaInicioAlarma.set(Calendar.HOUR_OF_DAY, actualizacionProgramadaAux.getHora());
			fechaInicioAlarma.set(Calendar.MINUTE, actualizacionProgramadaAux.getMinutos());
			fechaInicioAlarma.set(Calendar.SECOND, 0);
			
			horaActual = fechaActual.get(Calendar.HOUR_OF_DAY);
			minutoActual = fechaActual.get(Calendar.MINUTE);
			
			// A time already past today moves to tomorrow. At 14:30, an entry for 14:10 starts
			// tomorrow, while one for 14:30 stays today.
			if(actualizacionProgramadaAux.getHora()  < horaActual ||
					(actualizacionProgramadaAux.getHora() == horaActual && actualizacionProgramadaAux.getMinutos()  < minutoActual))
				fechaInicioAlarma.add(Calendar.DAY_OF_MONTH, 1);	
			
			am.cancel(pintent);
			// Repeats every INTERVAL_DAY from the first trigger, waking the device.
			am.setRepeating(AlarmManager.RTC_WAKEUP, fechaInicioAlarma.getTimeInMillis(), AlarmManager.INTERVAL_DAY,pintent);
		}
    }

	//Eliminar las alarmas al borrar el widget.
	static void eliminarAlarmas(Context ctx,int appWidgetId)
	{
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pintentAlarmaPrincipal, pintentAlarmaParcial;
		Intent intentCancel;
		
		// Only indices 0 to 3 are rebuilt, each with a main code and a partial code.
		for(int i=0; i<4; i++)
		{
			intentCancel = new Intent(ctx, ServicioActualizacionesProgramadas.class);
			String idWidgetString = String.valueOf(appWidgetId);
			
			int requestCodePendingIntentAlarmaPrincipal=Integer.parseInt(idWidgetString + i);
			// Appends the digit 5 to the string: widget 12 at index 3 gives 1235.
			int requestCodePendingIntentAlarmaParcial=Integer.parseInt(idWidgetString + i +5);
			
			// This intent carries no extras, yet PendingIntent matching ignores extras, so it
			// still finds those made in crearAlarmas.
			pintentAlarmaPrincipal = PendingIntent.getService(ctx,requestCodePendingIntentAlarmaPrincipal, intentCancel, PendingIntent.FLAG_UPDATE_CURRENT);
			pintentAlarmaParcial = PendingIntent.getService(ctx,requestCodePendingIntentAlarmaParcial, intentCancel, PendingIntent.FLAG_UPDATE_CURRENT);
			
			am.cancel(pintentAlarmaPrincipal);
			am.cancel(pintentAlarmaParcial);
		}
	}
}
