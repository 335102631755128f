/*
 * Checks the failure replies of the bus request service as a widget receives them. Each test
 * builds a request Bundle, and solicitar adds a Messenger whose Handler collects the reply data on
 * the main looper, starts the service and has Sistema run it. The bus server starts before each
 * test and stops after it. The tests cover an unknown request type, a line the server does not
 * know, and a server that is down.
 */
package com.app.bustest.androidServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import com.app.bustest.model.Destino;
import com.app.bustest.model.Parada;

import emt.ServidorEmt;

@RunWith(RobolectricTestRunner.class)
public class ServiceBusControllerTest {

	private ServidorEmt emt;

	@Before
	public void setUp() throws Exception {
		emt = Sistema.arrancarEmt();
	}

	@After
	public void tearDown() {
		emt.parar();
	}

	/** Sends one request as the app does and returns the reply's data. */
	private Bundle solicitar(Bundle parametros) {
		final List<Bundle> respuestas = new ArrayList<Bundle>();
		// The callback returns the true from List.add, so the message counts as handled.
		Handler receptor = new Handler(Looper.getMainLooper(), mensaje -> respuestas.add(mensaje.getData()));
		Context ctx = RuntimeEnvironment.getApplication();
		parametros.putParcelable("messengerWidget", new Messenger(receptor));
		ctx.startService(new Intent(ctx, ServiceBusController.class).putExtras(parametros));
		// This runs the queued service and idles the main looper, which delivers the reply to the
		// Handler. Exactly one reply is required for each request.
		Sistema.ejecutarServicios();
		assertEquals(1, respuestas.size());
		return respuestas.get(0);
	}

	@Test
	public void tipoDeServicioDesconocidoRespondeKO() {
		Bundle parametros = new Bundle();
		parametros.putInt("tipoServicio", 9);
		parametros.putInt("widgetId", 7);

		Bundle respuesta = solicitar(parametros);

		assertEquals(ServiceBusController.RESULTADO_KO, respuesta.getInt("resultado"));
		// The KO reply repeats the request's type and widget id, so the caller can tell which
		// request failed.
		assertEquals(9, respuesta.getInt("tipoServicio"));
		assertEquals(7, respuesta.getInt("widgetId"));
	}

	@Test
	public void destinosDeUnaLineaDesconocidaRespondenKOSinDestinos() {
		Bundle parametros = new Bundle();
		parametros.putInt("tipoServicio", ServiceBusController.GET_DESTINOS);
		parametros.putInt("idLinea", 99);

		Bundle respuesta = solicitar(parametros);

		assertEquals(ServiceBusController.RESULTADO_KO, respuesta.getInt("resultado"));
		// Even on KO the reply carries an empty destinos list rather than none, so the cast and
		// isEmpty succeed.
		assertTrue(((ArrayList<?>) respuesta.getSerializable("destinos")).isEmpty());
	}

	@Test
	public void reconfiguracionConElServicioCaidoRespondeKOSinDatos() {
		Bundle parametros = new Bundle();
		parametros.putInt("tipoServicio", ServiceBusController.GET_DATOS_RECONFIGURACION_PARADA);
		parametros.putSerializable("paradaConfiguradaWidget", new Parada("1", "Mercado Central", 103, 1, 1, new Destino("Estacion Norte", 1, "1")));
		// Stopping the server before the request makes the reconfiguration fetch fail.
		emt.parar();

		Bundle respuesta = solicitar(parametros);

		assertEquals(ServiceBusController.RESULTADO_KO, respuesta.getInt("resultado"));
		assertTrue(((ArrayList<?>) respuesta.getSerializable("lineas")).isEmpty());
	}
}
