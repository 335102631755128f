package com.app.bustest.androidServices;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.IOException;
import java.nio.file.Paths;

import emt.ServidorEmt;

/**
 * Plays the system's part in the tests: runs the services the app started, delivers their
 * replies, and starts the bus company's stand-in server on a free local port.
 */
public class Sistema {

	public static ServidorEmt arrancarEmt() throws IOException {
		ServidorEmt emt = new ServidorEmt(0, Paths.get("stubs/emt/datos.json"));
		System.setProperty("emt.url", "http://127.0.0.1:" + emt.getPuerto());
		return emt;
	}

	/** Runs every started service in order, then delivers what they posted to the main looper. */
	public static int ejecutarServicios() {
		int ejecutados = 0;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(ServiceBusController.class.getName())) {
				IntentServiceController<ServiceBusController> servicio =
						Robolectric.buildIntentService(ServiceBusController.class, intent).create();
				servicio.get().onHandleIntent(intent);
				servicio.destroy();
			} else {
				Robolectric.buildService(ServicioActualizacionesProgramadas.class, intent).create().startCommand(0, 1).destroy();
			}
			shadowOf(Looper.getMainLooper()).idle();
			ejecutados++;
		}
		return ejecutados;
	}
}
