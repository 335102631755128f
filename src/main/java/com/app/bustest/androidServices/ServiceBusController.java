package com.app.bustest.androidServices;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.app.bustest.exceptions.RuntimeHandlerException;
import com.app.bustest.model.Destino;
import com.app.bustest.model.Grupo;
import com.app.bustest.model.Linea;
import com.app.bustest.model.Parada;
import com.app.bustest.model.TiempoBus;
import com.app.bustest.services.BusService;
import com.app.bustest.services.BusServiceException;
import com.app.bustest.services.IBusService;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 */

public class ServiceBusController extends IntentService {

	/**
	 * Values for the "tipoServicio" extra; callers must send the same numbers. GET_DESTINOS and
	 * RESULTADO_OK are both 1, but they travel under different keys ("tipoServicio" vs
	 * "resultado"), so they never clash.
	 */
	public static final int GET_DESTINOS = 1;
	public static final int GET_PARADAS_DESTINO = 2;
	public static final int GET_TIEMPO_BUS = 3;
	public static final int GET_GRUPOS = 4;
	public static final int GET_LINEAS = 5;
	public static final int GET_DATOS_RECONFIGURACION_PARADA = 6;
	public static final int RESULTADO_OK = 1;
	public static final int RESULTADO_KO = 2;

	/**
	 * Creates a ServiceBusController with the name "ServiceBusController".
	 * Used to name the worker thread and important for debugging.
	 */
	public ServiceBusController() {
		
		// The name is given to the worker thread that runs onHandleIntent.
		super("ServiceBusController");
		

	}

	/**
	 * IntentService calls this on its single worker thread, one intent at a time, so requests are
	 * handled strictly in arrival order and never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// The tracker is fetched before any work, so every catch block below can report to GA.
		Tracker easyTracker = EasyTracker.getInstance(this);// obtener una
																// instancia
																// para poder
																// mandar
																// eventos a GA

		// Sobreescribir hilo principal para poder enviar excepciones no
		// capturadas a GA
		Thread
				.setDefaultUncaughtExceptionHandler(new RuntimeHandlerException());

		// Obtener mensaje y datos asocidados con él
		Bundle b = intent.getExtras();
		// Bundle.getInt returns 0 when the key is absent. No case matches 0, so a missing
		// "tipoServicio" falls to default and gets a KO reply.
		int servicioSolicitado = b.getInt("tipoServicio");
		// Echoed unchanged in every reply, including the default branch. It is 0 when the extra is
		// missing.
		int widgetId = b.getInt("widgetId");

		// A new BusService is created for each intent, so no state carries over between requests.
		IBusService mBusService = new BusService(this);
		Message msg;
		int idGrupo;
		int idLinea;
		Parada parada;
		Destino destino;
		ArrayList<Destino> destinos;
		Messenger messenger = (Messenger) b.get("messengerWidget");
		Bundle b2;
		int resultado;
		boolean esActualizacionAutomatica;

		// Every branch builds its own Message and Bundle, and every reply carries "tipoServicio"
		// and "widgetId" so the receiver can tell which request and which widget it answers.
		switch (servicioSolicitado) {

		// ***** OBTENER DESTINOS DE UNA LÍNEA DE BUS *****
		case GET_DESTINOS:

			idLinea = b.getInt("idLinea");

			// Message.obtain reuses a pooled Message; once sent, it belongs to the receiving
			// Handler.
			msg = Message.obtain();

			// Crear el objeto bundle para guardar resultados necesarios y
			// enviar a mensaje
			b2 = new Bundle();

			// Por defecto la operación de obtención de datos se considera OK
			b2.putInt("resultado", RESULTADO_OK);

			// The three catch blocks all do the same thing: mark the reply KO, substitute an empty
			// list and report a non-fatal exception to GA. Throwable must stay last, because a
			// catch for a supertype placed above a narrower one does not compile.
			try {

				// The line id is sent to the service as a decimal string, e.g. 21 becomes "21".
				destinos = mBusService.getDestinos(String.valueOf(idLinea));

			} catch (BusServiceException e) {

				// Operación KO
				b2.putInt("resultado", RESULTADO_KO);

				// An empty list instead of null, so the receiver always finds a list under
				// "destinos" even when the result is KO.
				destinos = new ArrayList<Destino>();

				// Enviar la excepción a GA
				easyTracker.send(MapBuilder.createException("Exception in GET_DESTINOS: " + e.getMessage(),
											false).build());
			} catch (RuntimeException ex) {

				// Operación KO
				b2.putInt("resultado", RESULTADO_KO);

				destinos = new ArrayList<Destino>();

				// Enviar la excepción a GA
				easyTracker.send(MapBuilder.createException("Exception in GET_DESTINOS: " + ex.getMessage(),
											false).build());
			} catch (Throwable ex) {

				// Operación KO
				b2.putInt("resultado", RESULTADO_KO);

				destinos = new ArrayList<Destino>();

				// Enviar la excepción a GA
				easyTracker.send(MapBuilder.createException("Exception in GET_DESTINOS: " + ex.getMessage(),
											false).build());
			}

			b2.putInt("tipoServicio", servicioSolicitado);
			b2.putInt("widgetId", widgetId);

			// Añadir datos del resultado obtenidos como un serializable para
			// pasar
			// al mensaje
			b2.putSerializable("destinos", destinos);

			// Asociación mensaje con el resultado a pasar
			msg.setData(b2);

			break;

		// ***** OBTENER PARADAS DE UN DESTINO *****
		case GET_PARADAS_DESTINO:

			// The destination object is passed straight to the service. The result list goes back
			// under "paradas".
			destino = (Destino) b.get("destino");

			msg = Message.obtain();

			// Crear el objeto bundle para guardar resultados necesarios y
			// enviar a mensaje
			b2 = new Bundle();

			// Por defecto la operación de obtención de datos se considera OK
			b2.putInt("resultado", RESULTADO_OK);

			// Llamada al servicio
			ArrayList<Parada> paradas;
			try {

				paradas = mBusService.getParadasDestino(destino);

			} catch (BusServiceException e) {

				// Operación KO
				b2.putInt("resultado", RESULTADO_KO);

				paradas = new ArrayList<Parada>();

				// Enviar la excepción a GA
				easyTracker.send(MapBuilder.createException("Exception in GET_PARADAS_DESTINO: " + e.getMessage(),
											false).build());

			} catch (RuntimeException ex) {

				// Operación KO
				b2.putInt("resultado", RESULTADO_KO);

				paradas = new ArrayList<Parada>();

				// Enviar la excepción a GA
				easyTracker.send(MapBuilder.createException("Exception in GET_PARADAS_DESTINO: " + ex.getMessage(),
											false).build());

			} catch (Throwable ex) {

				// Operación KO
				b2.putInt("resultado", RESULTADO_KO);

				paradas = new ArrayList<Parada>();

				// Enviar la excepción a GA
				easyTracker.send(MapBuilder.createException("Exception in GET_PARADAS_DESTINO: " + ex.getMessage(),
											false).build());

			}

			b2.putInt("tipoServicio", servicioSolicitado);
			b2.putInt("widgetId", widgetId);

			// Añadir datos del resultado obtenidos como un serializable para
			// pasar
			// al mensaje
			b2.putSerializable("paradas", paradas);

			// Asociación mensaje con el resultado a pasar
			msg.setData(b2);

			break;

		// ***** OBTENER LOS TIEMPOS DEL BUS *****
		case GET_TIEMPO_BUS:

			// Defaults to false when the caller leaves it out. It is echoed back unchanged with
			// the times.
			esActualizacionAutomatica = b.getBoolean(
										"esActualizacionAutomatica", 
															false);

			parada = (Parada) b.get("parada");

			msg = Message.obtain();

			// Crear el objeto bundle para guardar resultados necesarios y
			// enviar a mensaje
			b2 = new Bundle();

			// Por defecto la operación de obtención de datos se considera OK
			b2.putInt("resultado", RESULTADO_OK);

			// Llamada al servicio
			ArrayList<TiempoBus> tiemposBus;
			try {

				tiemposBus = mBusService.getTiempoBus(parada);

			} catch (BusServiceException e) {
				// Operación KO
				b2.putInt("resultado", RESULTADO_KO);

				tiemposBus = new ArrayList<TiempoBus>();

				// Enviar la excepción a GA
				easyTracker.send(MapBuilder.createException("Exception in GET_TIEMPO_BUS: " + e.getMessage(),
											false).build());
			} catch (RuntimeException ex) {

				// Operación KO
				b2.putInt("resultado", RESULTADO_KO);

				tiemposBus = new ArrayList<TiempoBus>();

				// Enviar la excepción a GA
				easyTracker.send(MapBuilder.createException("Exception in GET_TIEMPO_BUS: " + ex.getMessage(),
											false).build());
			} catch (Throwable ex) {

				// Operación KO
				b2.putInt("resultado", RESULTADO_KO);

				tiemposBus = new ArrayList<TiempoBus>();

				// Enviar la excepción a GA
				easyTracker.send(MapBuilder.createException("Exception in GET_TIEMPO_BUS: " + ex.getMessage(),
											false).build());
			}

			b2.putInt("tipoServicio", servicioSolicitado);
			b2.putInt("widgetId", widgetId);

			// Añadir datos del resultado obtenidos como un serializable para
			// pasar
			// al mensaje
			b2.putSerializable("tiemposBus", tiemposBus);
			b2.putBoolean("esActualizacionAutomatica", 
							esActualizacionAutomatica);

			// Asociación mensaje con el resultado a pasar
			msg.setData(b2);

			break;

		// ***** OBTENER GRUPOS *****
		case GET_GRUPOS:

			ArrayList<Grupo> grupos;
			resultado = RESULTADO_OK;
			try {

				grupos = mBusService.getGrupos();

			} catch (BusServiceException e) {

				grupos = new ArrayList<Grupo>();
				resultado = RESULTADO_KO;

				// Enviar la excepción a GA
				easyTracker.send(MapBuilder.createException("Exception in GET_GRUPOS: " + e.getMessage(),
											false).build());
			} catch (RuntimeException ex) {

				grupos = new ArrayList<Grupo>();
				resultado = RESULTADO_KO;

				// Enviar la excepción a GA
				easyTracker.send(MapBuilder.createException("Exception in GET_GRUPOS: " + ex.getMessage(),
											false).build());
			} catch (Throwable ex) {

				grupos = new ArrayList<Grupo>();
				resultado = RESULTADO_KO;

				// Enviar la excepción a GA
				easyTracker.send(MapBuilder.createException("Exception in GET_GRUPOS: " + ex.getMessage(),
											false).build());
			}

			// In this branch the Message and Bundle are created only after the service call has
			// finished.
			msg = Message.obtain();

			// Crear el objeto bundle para guardar resultados necesarios y
			// enviar a mensaje
			b2 = new Bundle();

			b2.putInt("tipoServicio", servicioSolicitado);
			b2.putInt("widgetId", widgetId);

			// Añadir datos del resultado obtenidos como un serializable para
			// pasar
			// al mensaje
			b2.putSerializable("grupos", grupos);

			// KO when getGrupos failed, so the receiver is not handed an empty list as valid
			b2.putInt("resultado", resultado);

			// Asociación mensaje con el resultado a pasar
			msg.setData(b2);

			break;

		// ***** OBTENER LINEAS DE UN GRUPO *****
		case GET_LINEAS:

			idGrupo = b.getInt("idGrupo");

			msg = Message.obtain();

			// Crear el objeto bundle para guardar resultados necesarios y
			// enviar a mensaje
			b2 = new Bundle();

			// Por defecto la operación de obtención de datos se considera OK
			b2.putInt("resultado", RESULTADO_OK);

			// Llamada al servicio
			ArrayList<Linea> lineas;
			try {

				lineas = mBusService.getLineas(idGrupo);

			} catch (BusServiceException e) {

				// Operación KO
				b2.putInt("resultado", RESULTADO_KO);

				lineas = new ArrayList<Linea>();

				// Enviar la excepción a GA
				easyTracker.send(MapBuilder.createException("Exception in GET_LINEAS: " + e.getMessage(),
											false).build());
			} catch (RuntimeException ex) {

				// Operación KO
				b2.putInt("resultado", RESULTADO_KO);

				lineas = new ArrayList<Linea>();

				// Enviar la excepción a GA
				easyTracker.send(MapBuilder.createException("Exception in GET_LINEAS: " + ex.getMessage(),
											false).build());
			} catch (Throwable ex) {

				// Operación KO
				b2.putInt("resultado", RESULTADO_KO);

				lineas = new ArrayList<Linea>();

				// Enviar la excepción a GA
				easyTracker.send(MapBuilder.createException("Exception in GET_LINEAS: " + ex.getMessage(),
											false).build());
			}

			b2.putInt("tipoServicio", servicioSolicitado);
			b2.putInt("widgetId", widgetId);

			// Añadir datos del resultado obtenidos como un serializable para
			// pasar
			// al mensaje
			b2.putSerializable("lineas", lineas);

			// Asociación mensaje con el resultado a pasar
			msg.setData(b2);

			break;

		// ***** OBTENER DATOS PARA RECONFIGURACION *****
		case GET_DATOS_RECONFIGURACION_PARADA:

			Parada paradaConfiguradaWidget = (Parada) b
					.get("paradaConfiguradaWidget");

			ArrayList<Destino> destinosWidget;
			ArrayList<Parada> paradasWidget;
			ArrayList<Linea> lineasGrupoActual;

			// The four calls run in order and use the group, line and destination of the
			// configured stop. If any one throws, all four lists are reset to empty, including
			// those already fetched, so the reply never mixes fresh and missing data, and the reply
			// is KO.
			resultado = RESULTADO_OK;
			try {

				grupos = mBusService.getGrupos();
				lineasGrupoActual = mBusService.getLineas(paradaConfiguradaWidget.getIdGrupo());
				destinosWidget = mBusService.getDestinos(String.valueOf(paradaConfiguradaWidget.getIdLinea()));
				paradasWidget = mBusService.getParadasDestino(paradaConfiguradaWidget.getDestino());

			} catch (BusServiceException e) {

				grupos = new ArrayList<Grupo>();
				lineasGrupoActual = new ArrayList<Linea>();
				destinosWidget = new ArrayList<Destino>();
				paradasWidget = new ArrayList<Parada>();
				resultado = RESULTADO_KO;

				// Enviar la excepción a GA
				easyTracker.send(MapBuilder.createException("Exception in GET_DATOS_RECONFIGURACION_PARADA: " + e.getMessage(),
											false).build());

			} catch (RuntimeException ex) {

				grupos = new ArrayList<Grupo>();
				lineasGrupoActual = new ArrayList<Linea>();
				destinosWidget = new ArrayList<Destino>();
				paradasWidget = new ArrayList<Parada>();
				resultado = RESULTADO_KO;

				// Enviar la excepción a GA
				easyTracker.send(MapBuilder.createException("Exception in GET_DATOS_RECONFIGURACION_PARADA: " + ex.getMessage(),
											false).build());

			} catch (Throwable ex) {

				grupos = new ArrayList<Grupo>();
				lineasGrupoActual = new ArrayList<Linea>();
				destinosWidget = new ArrayList<Destino>();
				paradasWidget = new ArrayList<Parada>();
				resultado = RESULTADO_KO;

				// Enviar la excepción a GA
				easyTracker.send(MapBuilder.createException("Exception in GET_DATOS_RECONFIGURACION_PARADA: " + ex.getMessage(),
											false).build());
			}

			msg = Message.obtain();

			// Crear el objeto bundle para guardar resultados necesarios y
			// enviar a mensaje
			b2 = new Bundle();

			b2.putInt("tipoServicio", servicioSolicitado);
			b2.putInt("widgetId", widgetId);

			// The stop received in the request is returned as it came, so the receiver can match
			// the lists with it.
			b2.putSerializable("paradaConfiguradaWidget", 
								paradaConfiguradaWidget);


			// Añadir datos del resultado obtenidos como un serializable para
			// pasar
			// al mensaje
			b2.putSerializable("grupos", grupos);
			// These keys match the ones used by GET_LINEAS, GET_DESTINOS and GET_PARADAS_DESTINO,
			// so the receiver can read each list the same way as in those replies.
			b2.putSerializable("lineas", lineasGrupoActual);
			b2.putSerializable("destinos", destinosWidget);
			b2.putSerializable("paradas", paradasWidget);

			// Definir si se ha producido algún error
			b2.putInt("resultado", resultado);

			// Asociación mensaje con el resultado a pasar
			msg.setData(b2);

			break;

		// ***** OPERACIÓN NO RECONCOCIDA *****
		default:
			// Any unknown code, including 0 from a missing extra, gets a KO reply with no data
			// key.
			msg = Message.obtain();

			// Crear el objeto bundle para guardar resultados necesarios y
			// enviar a mensaje
			b2 = new Bundle();

			b2.putInt("tipoServicio", servicioSolicitado);
			b2.putInt("widgetId", widgetId);

			// Definir si se ha producido algún error
			b2.putInt("resultado", RESULTADO_KO);

			// Asociación mensaje con el resultado a pasar
			msg.setData(b2);
		}

		// Mandar el resultado a quien comenzó el servicio. Los datos
		// están asociados al mensaje.

		try {
			// The Messenger comes from the same incoming extras, so the reply goes back to whoever
			// sent this intent. It is sent once, after the switch, whichever branch ran.
			messenger.send(msg);
		} catch (Exception e) {

		}

	}

}
