package com.app.bustest.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.RemoteViews;

import com.app.bustest.R;
import com.app.bustest.androidServices.ServiceBusController;
import com.app.bustest.exceptions.RuntimeHandlerException;
import com.app.bustest.model.ActualizacionProgramada;
import com.app.bustest.model.Parada;
import com.app.bustest.model.TiempoBus;
import com.app.bustest.publicidad.IntersticialActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class BusWidget extends AppWidgetProvider {

	final int DELAY_ENTRE_PUBLICIDAD = 1;
	/**
	 * The ad is shown when the press counter reaches this value.
	 */
	final int PULSACIONES_ENTRE_PUBLICIDAD = 10;
	
	/**
	 * Every callback stores its context here before painting, because the handler and pintarParada
	 * and pintarAlarmas read ctx, not a parameter.
	 */
	private Context ctx;
	/**
	 * The Handler is bound to the looper of the thread that builds this provider, and its
	 * Messenger is handed to the service so replies come back here. It reads ctx, so ctx must be
	 * set by a callback before any reply arrives.
	 */
	private HandlerServiceBus handlerServiceBus = new HandlerServiceBus();
	
	public BusWidget() {
		super();
		
		//Administrar excepciones propias de RunTime
		Thread.setDefaultUncaughtExceptionHandler(	new RuntimeHandlerException());
	}
	
	
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		ctx = context;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		ctx = context;
		
        final int count = appWidgetIds.length;
        for (int i=0; i<count; i++) {
            int widgetId = appWidgetIds[i];
            // Updates requested by the system are never treated as automatic.
            actualizarWidget(context, appWidgetManager, widgetId,false);
        }
	}
	
	private void pintarBaseWidget(Context context, AppWidgetManager appWidgetManager, int widgetId,boolean esActualizacionAutomatica,String paradaJSON){
		//Pintamos valores por defecto en la vista ,miestras los datos reales se cargan en el thread
        RemoteViews vistaWidget = new RemoteViews(context.getPackageName(), R.layout.bus_widget_main);
        
        //Formateamos todo a su estado inicial pues pueden haber quedado botones en otro estado
        resetVista(context, vistaWidget);
        
        //Las alarmas no son necesarios inicializarlas pues ya estan configuradas
        //Administramos las alarmas
        //Las alarmas dicen la hora en la que teoricamente empezaran a actualizarse
        //pero esto no puede ser valido para ocultar la alarma por la que accede 
        //un usuario con prisas y pesimo pulso
        //La validez de las alarmas dependen del momento en el que el usuario accede
        //a la aplicacion
        //Controlamos la validez al ver con que alarmas coincide el acceso con la actualizacion
        //Si la actualizacion es automatica se usan las alarmas programadas
        
        boolean proximoIntentEsActualizacionAutomatica = false;
        
        //Se oculta el texto de error
        pintarTextoError(ctx, vistaWidget, "");
        
        //Evaluamos si existe parada asociada a este widget
        if (!paradaJSON.equals("")){
        	pintarParada(vistaWidget,widgetId);
        	proximoIntentEsActualizacionAutomatica = pintarAlarmas(context,vistaWidget,widgetId,esActualizacionAutomatica);
        }
        
        //se comprueba previamente si hay internet
        if ( !isNetworkAvailable(context)){
        	// Painted after the reset to empty, so the connection error wins over the default.
        	pintarTextoError(ctx, vistaWidget,ctx.getResources().getString(R.string.remoteView_error_Internet));
        }
        
        
        pintarBotones(context, vistaWidget, widgetId,proximoIntentEsActualizacionAutomatica);
        
        //Implantamos configuracion incial obtenida de preferencias
        appWidgetManager.updateAppWidget(widgetId, vistaWidget);
	}
	
	
	public void actualizarWidget(Context context, AppWidgetManager appWidgetManager, int widgetId,boolean esActualizacionAutomatica){
		
		//Se comprueba previamente si hay internet
        boolean internetActivo = isNetworkAvailable(context);
		
		SharedPreferences prefs = context.getSharedPreferences("widgets", Context.MODE_PRIVATE);
		String paradaJSON = prefs.getString("parada_" + widgetId, "");
		
		
		//pintamos la parte estatica del widget. 
		pintarBaseWidget(context, appWidgetManager, widgetId, esActualizacionAutomatica, paradaJSON);
		
		
		//Evaluamos si existe parada asociada a este widget y hay conexion
		if (internetActivo && !paradaJSON.equals("")){
	        Gson gson = new Gson();
			Parada parada = gson.fromJson(paradaJSON, Parada.class);
	        
	        
	        Bundle parametrosServicio = new Bundle();
			parametrosServicio.putInt("tipoServicio", ServiceBusController.GET_TIEMPO_BUS);
			parametrosServicio.putSerializable("parada", parada);
			parametrosServicio.putInt("widgetId", widgetId);
			parametrosServicio.putBoolean("esActualizacionAutomatica", esActualizacionAutomatica);
			invocarServicio(context,parametrosServicio);
		}
		
		
	}
		

	private void invocarServicio(Context context,Bundle parametros){
		Intent intent = new Intent(context, ServiceBusController.class);

		//Atributos externos
		Messenger messenger = new Messenger(handlerServiceBus);
		parametros.putParcelable("messengerWidget", messenger);
		intent.putExtras(parametros);
		context.startService(intent);		
	}	
	
	private boolean isNetworkAvailable(Context context) {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // There is no active network when getActiveNetworkInfo returns null.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}	
	
	class HandlerServiceBus extends Handler{

		@Override
		public void handleMessage(Message msg) {
			RemoteViews vistaWidget;
			//Identificador del componente Widget
			int widgetId;
			//Foco de atencion como:  
			//Busqueda de direcciones,paradas,tiempos de paradas...
			int tipoServicio;		
			//Resultado informado por el servicio(OK,ERROR,...)
			int resultado;	
			//Indica si con alguna de las alarmas de la actualizacion hay coincidencia
			//La comprobacion se ha realizado al tocar el boton
			boolean esActualizacionAutomatica = false;
			
			//Atributos extraidos del servicio
			Bundle bundleServicio = msg.getData();
			resultado = bundleServicio.getInt("resultado");
			//tipo de servicio
			tipoServicio = bundleServicio.getInt("tipoServicio");
			//identificador de componente
			widgetId = bundleServicio.getInt("widgetId");
			//indica si al solicitar la actualizacion debe o no invocarse de nuevo
			esActualizacionAutomatica = bundleServicio.getBoolean("esActualizacionAutomatica",false);
			
			switch (tipoServicio) {
				case ServiceBusController.GET_TIEMPO_BUS:
					// A fresh view is reset and fully repainted, because updateAppWidget replaces
					// the whole previous state.
					vistaWidget = new RemoteViews(ctx.getPackageName(),R.layout.bus_widget_main);
					resetVista(ctx,vistaWidget);
					
					boolean proximoIntentEsActualizacionAutomatica; 
					
					@SuppressWarnings("unchecked")
					ArrayList<TiempoBus> tiemposBus = (ArrayList<TiempoBus>)bundleServicio.getSerializable("tiemposBus");
					
					//Error al obtener los tiempos del bus
					if (resultado == ServiceBusController.RESULTADO_KO){
						pintarTextoError(ctx, vistaWidget, ctx.getResources().getString(R.string.remoteView_error_datosTiempoBus));
					}
					
					pintarParada(vistaWidget,widgetId);
					
			        // Runs after the error text. Row 0 hidden by the error is shown again if any
			        // time was received.
			        pintarTiempos(ctx, vistaWidget, tiemposBus);
					
					//Controlamos las alarmas que hay configuradas
					proximoIntentEsActualizacionAutomatica = pintarAlarmas(ctx,vistaWidget,widgetId,esActualizacionAutomatica);
					
			        pintarBotones(ctx, vistaWidget, widgetId, proximoIntentEsActualizacionAutomatica);
			        
			        //Actualizamos el widget mostrado al usuario
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);						
					appWidgetManager.updateAppWidget(widgetId, vistaWidget);					
					break;
			}
		} 
	}	
	void tratarPublicidad(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("appGlobalSharedPreference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
		GregorianCalendar fechaActual = new GregorianCalendar();
		
		int contadorPublicidad = preferences.getInt("contadorPublicidad", DELAY_ENTRE_PUBLICIDAD);
		long dateLongUltimoAnuncio = preferences.getLong("dateLongUltimoAnuncio", -1);

		//Si no hay fecha de anuncio previa 
		if (dateLongUltimoAnuncio==-1){
			editor.putLong("dateLongUltimoAnuncio", new Date().getTime());
		}

		boolean estaPermitidoMostrarPublicidad = false;
		
		// The counter starts at 1 and each call adds one. The call that reads 10 shows the ad and
		// resets it to 1, so every tenth button press shows one.
		if (contadorPublicidad >= PULSACIONES_ENTRE_PUBLICIDAD){
			estaPermitidoMostrarPublicidad = true;
			editor.putInt("contadorPublicidad", 1);
		}
		else{
			contadorPublicidad = contadorPublicidad + 1;
			editor.putInt("contadorPublicidad", contadorPublicidad);
		}
		
		
		if (estaPermitidoMostrarPublicidad){
			Intent intentPublicidad = new Intent(context,IntersticialActivity.class);
			// Hacemos esto porque estamos arrancando una activity fuera del contexto de una activity
			intentPublicidad.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intentPublicidad);

			editor.putLong("dateLongUltimoAnuncio", fechaActual.getTime().getTime());
			
			Tracker easyTracker = EasyTracker.getInstance(context);
			easyTracker.send(MapBuilder
				      .createEvent("botones",     // Event category (required)
				                   "publicidad",  // Event action (required)
				                   "mostrar_publicidad",   // Event label
				                   1L)            // Event value
				      .build());
		        				
		}
		
		// A single commit writes the counter and the ad date together, including the first-use
		// date set when no previous ad date was stored.
		editor.commit();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) { 
		// The base class dispatches the standard widget broadcasts to onUpdate and onDeleted. The
		// custom actions below are handled in addition.
		super.onReceive(context, intent);
		ctx = context;

		if (intent.getAction().equals("com.app.bustest.ACTUALIZAR_WIDGET")){
			int widgetId  = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			boolean esActualizacionAutomatica= intent.getBooleanExtra("esActualizacionAutomatica", false);
		    
			AppWidgetManager widgetManager  = AppWidgetManager.getInstance(context);    	    
			// An intent without a widget id skips the refresh but still counts toward ads and is
			// still tracked.
			if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				actualizarWidget(context, widgetManager,widgetId,esActualizacionAutomatica);
			}
			
			boolean actualizoDesdeBoton = intent.getBooleanExtra("actualizoDesdeBoton", false);
			
			if (actualizoDesdeBoton)
				tratarPublicidad(context);
			
			Tracker easyTracker = EasyTracker.getInstance(context);
			easyTracker.send(MapBuilder
				      .createEvent("botones",     // Event category (required)
				                   "actualizar",  // Event action (required)
				                   "actualizacion_automatica:" + esActualizacionAutomatica,   // Event label
				                   0L)            // Event value
				      .build());			
			
		}
		
		//Al recuperar la conexion tras un arranque sin internet se actualizan los widgets
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			SharedPreferences preferences = context.getSharedPreferences("appGlobalSharedPreference", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();				
		    boolean primerArranqueSinInternet=preferences.getBoolean("primerArranqueSinInternet", false);
			
			if (isNetworkAvailable(context)){
				// Only refreshes all widgets when boot happened without network. The flag is then
				// cleared, so later connectivity changes do not repaint.
				if (primerArranqueSinInternet){
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, BusWidget.class));
					onUpdate(context, appWidgetManager, appWidgetIds);
					
					editor.putBoolean("primerArranqueSinInternet", false);
					editor.commit();
				}
			}
		}
		
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, BusWidget.class));

			// Alarms set through the system alarm service do not survive a reboot, so they are
			// rebuilt from each widget's stored list.
			for (int i=0; i< appWidgetIds.length; i++){
				int widgetId=appWidgetIds[i];
				Gson gson = new Gson();	
		
				Type tipoListaActualizacionProgramada = new TypeToken<ArrayList<ActualizacionProgramada>>(){}.getType();						
				//Leemos preferencias para obtener las actualizaciones programadas	
				String listaActualizacionesProgramadasJSON = ctx.getSharedPreferences("widgets", Context.MODE_PRIVATE).getString("actualizaciones_" + widgetId, "");
				//Deserializamos objeto
				ArrayList<ActualizacionProgramada> listaActualizacionesProgramadas = 
						gson.fromJson(listaActualizacionesProgramadasJSON, tipoListaActualizacionProgramada);
						
				// Gson returns null for the empty default, so widgets with no scheduled updates
				// are skipped.
				if (listaActualizacionesProgramadas!=null )
					GestionAlarmas.crearAlarmas(context, widgetId, listaActualizacionesProgramadas);
				}
				
				SharedPreferences preferences = context.getSharedPreferences("appGlobalSharedPreference", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();				
				//Comprobamos si hay internet cuando acaba de arrancar el telefono
				if (!isNetworkAvailable(context)){
					editor.putBoolean("primerArranqueSinInternet", true);
					editor.commit();
				}			
		}			
	}	
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		
		ctx = context;
		SharedPreferences prefs = context.getSharedPreferences("widgets", Context.MODE_PRIVATE);
		
		for (int i = 0; i < appWidgetIds.length; i++) {
			int widgetId = appWidgetIds[i];
			//Borramos de preferencias los datos de la parada elegida y las actualizaciones programadas
			SharedPreferences.Editor editor = prefs.edit();
			// Both keys are removed with their alarms, so a reused id starts without a stop or
			// schedule.
			editor.remove("parada_" + widgetId);
			editor.remove("actualizaciones_" + widgetId);
			editor.commit();
			
			GestionAlarmas.eliminarAlarmas(context,widgetId);
		}
		
	}	
	
	void pintarTextoError(Context context,RemoteViews vistaWidget,String textoError){
		int txtError = context.getResources().getIdentifier("txtError", "id", context.getPackageName()); 
		int layoutTxtError = context.getResources().getIdentifier("layoutTxtError","id", context.getPackageName()); 
		int layoutTiemposFila0 = context.getResources().getIdentifier("layoutTiemposFila" + 0,"id", context.getPackageName());
		
		vistaWidget.setTextViewText(txtError,textoError);
		
		if (textoError.equals("")){
			vistaWidget.setViewVisibility(layoutTxtError, View.GONE);
		}else{
			vistaWidget.setViewVisibility(layoutTxtError, View.VISIBLE);
			
			//Ocultamos la fila de tiempos para mostrar el texto del error
			vistaWidget.setViewVisibility(layoutTiemposFila0, View.GONE);
		}
	}	
	
	void pintarBotones(Context context,RemoteViews vistaWidget,int widgetId,boolean proximoIntentEsActualizacionAutomatica){
        //Boton Actualizar
        Intent intentActualizar = new Intent("com.app.bustest.ACTUALIZAR_WIDGET");
        intentActualizar.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intentActualizar.putExtra("actualizoDesdeBoton", true);
        // The request code appends a two-digit suffix to the widget id, so widget 12 gets 1234
        // here, 1235 for reconfigure and 1236 for the web link. Each widget and button keeps its
        // own PendingIntent, and FLAG_UPDATE_CURRENT only replaces that one. Ids from 21474837
        // upward make the string exceed int range, and parseInt then throws NumberFormatException.
        int clavePendingIntentActualizar = Integer.parseInt(String.valueOf(widgetId) + "34");
        
        //Si al pulsar se produce una actualizacion automatica y han saltado alarmas.
        //el proximo intento sera una actualizacion automatica pero no por alarma sino manual
        if (proximoIntentEsActualizacionAutomatica)
        	intentActualizar.putExtra("esActualizacionAutomatica", true);

        //Podemos asociar mas de un intent con una clave unica por cada pending intent
        //para identificar el componente de la llamada simplemente ayudandonos de un parse
        PendingIntent pendingIntentActualizar = PendingIntent.getBroadcast(context, clavePendingIntentActualizar, intentActualizar, PendingIntent.FLAG_UPDATE_CURRENT);
        vistaWidget.setOnClickPendingIntent(R.id.BtnActualizar, pendingIntentActualizar);

        //Boton reconfigurar
        Intent intentReconfigurar = new Intent(context, ConfigWidgetActivity.class);
        intentReconfigurar.putExtra("esReconfiguracion", true);
        intentReconfigurar.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        int clavePendingIntentReconfigurar = Integer.parseInt(String.valueOf(widgetId) + "35");
        PendingIntent pendingIntentReconfigurar = PendingIntent.getActivity(context, clavePendingIntentReconfigurar, intentReconfigurar, PendingIntent.FLAG_UPDATE_CURRENT);
        vistaWidget.setOnClickPendingIntent(R.id.BtnConfigurar, pendingIntentReconfigurar);
        

        //Link web EMT
        Uri uriUrl = Uri.parse("http://www.emtmadrid.es/");
        Intent intentURLEMT = new Intent(Intent.ACTION_VIEW,uriUrl);            
        
        int clavePendingIntentURLEMT = Integer.parseInt(String.valueOf(widgetId) + "36");
        PendingIntent pendingIntentURLEMT = PendingIntent.getActivity(context, clavePendingIntentURLEMT, intentURLEMT,PendingIntent.FLAG_UPDATE_CURRENT);
        vistaWidget.setOnClickPendingIntent(R.id.txtEMTEnlace, pendingIntentURLEMT);		
	}
	
	void pintarParada(RemoteViews vistaWidget,int widgetId){
		Gson gson = new Gson();
		SharedPreferences prefs = ctx.getSharedPreferences("widgets", Context.MODE_PRIVATE);
		//Leemos preferencias para obtener mediante json la parada
		String paradaJSON = prefs.getString("parada_" + widgetId, "");
		//Deserializamos objeto
		Parada parada = gson.fromJson(paradaJSON, Parada.class);

		
		String nombreDestino = parada.getDestino().getNombreDestino();
		String nombreParada = parada.getNombreParada();
		vistaWidget.setTextViewText(R.id.txtLineaWidget, parada.getNombreLinea());
        vistaWidget.setTextViewText(R.id.txtDestinoWidget, nombreDestino);
        vistaWidget.setTextViewText(R.id.txtParadaWidget, nombreParada);
        vistaWidget.setTextViewText(R.id.txtCodigoParada, String.valueOf(parada.getNumeroParada()));		
        
        //Ponemos fecha actual al widget
        SimpleDateFormat sdf = new SimpleDateFormat( "dd/MM/yy HH:mm:ss" );
        // The time shown is when the view was painted, not when the service fetched the data.
        Date fechaActual = new Date();
        String horaActual = sdf.format(fechaActual);
        vistaWidget.setTextViewText(R.id.txtHoraUltimaActualizacion, horaActual);		
	}
	
	private void pintarTiempos(Context context,RemoteViews vistaWidget,ArrayList<TiempoBus> tiemposBus){
        int idRecursoTiempoBus;				
        int idRecursoDistanciaBus;
        //Contemplamos tiempos que nos llegan desde el servicio
        int numeroTiemposBus = tiemposBus.size();
        //Pintamos como mucho 2 buses en la lista
        if (numeroTiemposBus > 2 ) 
        	numeroTiemposBus = 2;

        
        TiempoBus taux;
        int layoutTiemposFila;
		//Se inicializa la lista de tiempos de llegada de buses
		for (int i= 0; i < numeroTiemposBus;i++){
			layoutTiemposFila = context.getResources().getIdentifier("layoutTiemposFila" + i,"id", context.getPackageName());
			idRecursoTiempoBus = context.getResources().getIdentifier("txtTiempoBus" + i,"id", context.getPackageName());				        	
			idRecursoDistanciaBus = context.getResources().getIdentifier("txtDistanciaBus" + i,"id", context.getPackageName());				        	
        	taux = tiemposBus.get(i);
        	
            vistaWidget.setTextViewText(idRecursoTiempoBus,taux.getShowFormatTiempoRestante());
            //Distancia
            vistaWidget.setTextViewText(idRecursoDistanciaBus,taux.getShowFormatDistanciaBus());
            
            //Ponemos la fila visible, pues previamente han sido marcadas como invisibles (INVISIBLE)
            vistaWidget.setViewVisibility(layoutTiemposFila, View.VISIBLE);
        }		
	}
	
	
	private boolean pintarAlarmas(Context context,RemoteViews vistaWidget,int widgetId,boolean esActualizacionAutomatica){
        Gson gson = new Gson();
        SharedPreferences prefs = ctx.getSharedPreferences("widgets", Context.MODE_PRIVATE);
        
		boolean proximoIntentEsActualizacionAutomatica = false;

        String listaActualizacionesProgramadasJSON = prefs.getString("actualizaciones_" + widgetId, "[]");
        //Conseguimos tipo objeto gson especial
        Type tipoListaActualizacionProgramada = new TypeToken<ArrayList<ActualizacionProgramada>>(){}.getType();
        //Para guardar la info, deserializamos objeto
        ArrayList<ActualizacionProgramada> listaActualizacionesProgramadas = gson.fromJson(listaActualizacionesProgramadasJSON, tipoListaActualizacionProgramada);
        

        
        //Controlamos las alarmas que hay configuradas
        for (int i=0; i < listaActualizacionesProgramadas.size();i++){
            ActualizacionProgramada actualizacionAux = listaActualizacionesProgramadas.get(i);
            
            int layoutActualizacion = context.getResources().getIdentifier("layoutActualizacion" + i,"id", context.getPackageName());
            int txtHoraActualizacion = context.getResources().getIdentifier("txtHoraActualizacion" + i,"id", context.getPackageName());
            int drawableActivo = context.getResources().getIdentifier("bulletgreen","drawable", context.getPackageName());
            int drawableInactivo = context.getResources().getIdentifier("bulletred","drawable", context.getPackageName());
            int imgEstadoActualizacion = context.getResources().getIdentifier("imgEstadoActualizacion" + i,"id", context.getPackageName());

            vistaWidget.setViewVisibility(layoutActualizacion, View.VISIBLE);
            
            //creamos tiempo de alarma
            GregorianCalendar horaInicioAlarma = new GregorianCalendar();
            horaInicioAlarma.set(GregorianCalendar.HOUR_OF_DAY, actualizacionAux.getHora());
            horaInicioAlarma.set(GregorianCalendar.MINUTE, actualizacionAux.getMinutos());
            horaInicioAlarma.set(GregorianCalendar.SECOND, 0);
            
            SimpleDateFormat df_hm = new SimpleDateFormat("HH:mm");
            String duracionAlarma;
           
    
            //Formateamos la hora de inicio y la duracion de la actualizacion programada
            if (actualizacionAux.getDuracion() < 10)
            	duracionAlarma = df_hm.format(horaInicioAlarma.getTime()) + "(" + actualizacionAux.getDuracion() + "m" +  "  )" ;                	
            else
            	duracionAlarma = df_hm.format(horaInicioAlarma.getTime()) + "(" + actualizacionAux.getDuracion() + "m" + ")" ;
                                 

            vistaWidget.setTextViewText(txtHoraActualizacion,duracionAlarma);			

            
            //Pintamos las alarmas en cada una de sus filas con un color que depende si esta habilitada o no
            //ya sea automatica
            if (estamosEnTiempoDeActualizacionProgramada(horaInicioAlarma,actualizacionAux.getDuracion()) && esActualizacionAutomatica){
            	vistaWidget.setImageViewResource(imgEstadoActualizacion, drawableActivo);
            	proximoIntentEsActualizacionAutomatica = true;
            }else
            	vistaWidget.setImageViewResource(imgEstadoActualizacion, drawableInactivo);
        }
        
        // True when at least one alarm is active. The Actualizar button then carries
        // esActualizacionAutomatica, so the next press keeps the automatic state.
        return proximoIntentEsActualizacionAutomatica;
	}
	
	private boolean estamosEnTiempoDeActualizacionProgramada(GregorianCalendar horaInicioAlarma,int duracion){
		GregorianCalendar horaActual = new GregorianCalendar();
		// A start still ahead today belongs to yesterday's window, which may run past midnight.
		if (horaInicioAlarma.after(horaActual))
			horaInicioAlarma.add(Calendar.DAY_OF_MONTH, -1);
		
		GregorianCalendar horaFinAlarma = (GregorianCalendar)horaInicioAlarma.clone();
		horaFinAlarma.add(Calendar.MINUTE, duracion);
		
		// Both bounds are strict. Start 08:00 with duracion 15 matches only strictly between
		// 08:00:00 and 08:15:00. For 23:50 with 20 minutes, 00:05 after midnight matches the
		// window that started yesterday.
		return horaActual.after(horaInicioAlarma) && horaActual.before(horaFinAlarma);
	}
	
	private void resetVista(Context context,RemoteViews vistaWidget){
        int layoutTiemposFila,layoutActualizacion;
        // These counts must match the rows in the layout and the caps used in pintarTiempos and
        // pintarAlarmas.
        int numeroAlarmas =4,numeroMaximoTiemposLlegadaBus=2;
        
        for (int i=0; i < numeroMaximoTiemposLlegadaBus;i++){
            layoutTiemposFila = context.getResources().getIdentifier("layoutTiemposFila" + i, "id", context.getPackageName());
            // The hidden rows keep their space.
            vistaWidget.setViewVisibility(layoutTiemposFila, View.INVISIBLE);        	
        }

        for (int i=0; i < numeroAlarmas;i++){
            layoutActualizacion = context.getResources().getIdentifier("layoutActualizacion" + i, "id", context.getPackageName());
            vistaWidget.setViewVisibility(layoutActualizacion, View.INVISIBLE);        	
        }        

        //Borramos cualquier texto de error
        int layoutTxtError = context.getResources().getIdentifier("layoutTxtError","id", context.getPackageName());
		
        // The error area takes no space.
        vistaWidget.setViewVisibility(layoutTxtError, View.GONE);
		
	}
}
