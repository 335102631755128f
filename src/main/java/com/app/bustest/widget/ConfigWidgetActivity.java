/*
 * Configures one home screen widget. The user walks a cascade of list choices (group, then line,
 * then destination, then stop) and sets up to four scheduled update slots, and the result is
 * stored as JSON in the "widgets" shared preferences under keys that carry the widget id. Each
 * choice in the cascade starts ServiceBusController with a request bundle and a Messenger. The
 * reply arrives in HandlerServiceBus, which turns the returned list into an id-keyed map held in
 * the activity fields and fills the next list. A new widget starts with a groups request, while a
 * reconfiguration reads the stored stop and slots and asks for all four lists in a single request.
 * Accepting saves the data, rebuilds the alarms, broadcasts a refresh and returns RESULT_OK; for a
 * new widget, leaving any other way broadcasts the widget's deletion.
 */
package com.app.bustest.widget;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.app.bustest.R;
import com.app.bustest.androidServices.ServiceBusController;
import com.app.bustest.model.ActualizacionProgramada;
import com.app.bustest.model.Destino;
import com.app.bustest.model.Grupo;
import com.app.bustest.model.Linea;
import com.app.bustest.model.Parada;
import com.app.bustest.utils.preferences.TimePreference;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the form from the XML preference hierarchy; the accept and cancel buttons are plain views
 * looked up by id and wired by hand.
 */
public class ConfigWidgetActivity extends PreferenceActivity{
	
	/**
	 * Id of the widget being configured, read from the launching intent. It is part of the stored
	 * JSON keys, every service request and every broadcast, and it keeps INVALID_APPWIDGET_ID when
	 * the extra is absent.
	 */
	private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Lines of the chosen group keyed by line id, so the line list's string entry values parse
	 * straight back into keys of this map; set to null whenever the group changes.
	 */
	private Map<Integer, Linea> lineas;
	/**
	 * Destinations keyed by destination code; null after a group or line change until the
	 * destinations reply arrives.
	 */
	private Map<Integer,Destino> destinosLinea;	
	/**
	 * Stops keyed by stop number. The accept button looks the chosen stop up here, so a stops or
	 * reconfiguration reply must have filled it before accept is pressed.
	 */
	private Map<Integer, Parada> paradasLinea;
	/**
	 * Groups keyed by group id; replaced only by a groups or reconfiguration reply and never
	 * cleared by the listeners.
	 */
	private Map<Integer, Grupo> gruposLinea;
	private Resources res;
	/**
	 * Progress dialog of the request in flight; every request replaces it, and handleMessage
	 * dismisses whichever dialog is current when a reply arrives.
	 */
	private ProgressDialog pd;
	/**
	 * Created along with the activity on the main thread, so replies posted through its Messenger
	 * are handled on that thread and may touch the preference views.
	 */
	private HandlerServiceBus handlerServiceBus = new HandlerServiceBus();
	/**
	 * Set only by the accept button, just before finishing; onDestroy reads it to tell a saved
	 * configuration from an abandoned one.
	 */
	private boolean todoBien = false;
	/**
	 * True when the launching intent carries "esReconfiguracion". It selects the single-request
	 * load path, and it stops cancel and onDestroy from broadcasting the widget's deletion.
	 */
	private boolean esReconfiguracion = false;	
	/**
	 * The four slot categories are removed from the screen at start, so these references are the
	 * only way to add them back when the slot count changes.
	 */
	private PreferenceCategory preferenceCategoryActualizacionProgramada1 = null;
	private PreferenceCategory preferenceCategoryActualizacionProgramada2 = null;
	private PreferenceCategory preferenceCategoryActualizacionProgramada3 = null;
	private PreferenceCategory preferenceCategoryActualizacionProgramada4 = null;

	@Override
	protected void onStart() {
	  super.onStart();
	  // Analytics tracking is paired: the activity is reported as started here and as stopped in
	  // onStop.
	  EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
	   super.onStop();
	   EasyTracker.getInstance(this).activityStop(this);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.preferencewidget_layout);
		addPreferencesFromResource(R.xml.preferencewidget);

		final ListView l = getListView();
		View piePreferencias = getLayoutInflater().inflate(R.layout.piepreferencewidget,null);
	       
		// The footer is appended after the last preference row, so it scrolls with the list
		// instead of staying fixed.
		l.addFooterView(piePreferencias);
		
		res = getResources();

		Intent intentOrigen = getIntent();
		Bundle params = intentOrigen.getExtras();
		// Falls back to INVALID_APPWIDGET_ID when the launcher sent no widget id.
		widgetId = params.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		// Comprobamos si ha cambiado la configuración inicial del widget
		esReconfiguracion = params.getBoolean("esReconfiguracion", false);
		
		// Por si salimos sin configurar, seteamos el resultado a cancel.
		setResult(RESULT_CANCELED);

		// Inicializamos preferencias
		if(!esReconfiguracion){ // Solo se llama a un servicio para obtener los grupos en caso de que no sea una reconfiguración (ya que en reconfiguracion se piden todos los datos a la vez)
			// In a reconfiguration, GET_DATOS_RECONFIGURACION_PARADA also returns the groups, so the
			// separate groups request is skipped.
			inicializarPreferencias_TiposLineaBus();
		}
		inicializarPreferencias_SeleccionaBus();
		// Must run before configuracionInicialReconfiguracionWidget. It fills the four category
		// fields and removes those categories, and the reconfiguration then adds back only as many
		// as were stored.
		inicializarPreferencias_ActualizacionesProgramadas();
		inicializarBotonesAceptarCancelar();
		
		if(esReconfiguracion){	// Si es una reconfiguración, cargamos los datos actuales			
			configuracionInicialReconfiguracionWidget();
		}

	}
	
	/**
	 * Copies one stored slot into the preferences of category numAlarma. The preference keys end
	 * in the slot number, so slot 2 uses "duracionActualizacion_2" and
	 * "horaInicioActualizacion_2". The duration is set as a string because list preference values
	 * are strings.
	 */
	private void setearAlarmaEnReconfiguracion(ActualizacionProgramada datosActualizacion, PreferenceCategory preferenceCategoryActualizacion, int numAlarma){
		
		// Seteamos la duración
		ListPreference lpDuracionActualizacion = (ListPreference) preferenceCategoryActualizacion.findPreference("duracionActualizacion_"+numAlarma);
		lpDuracionActualizacion.setValue(String.valueOf(datosActualizacion.getDuracion()));

		// Seteamos la hora de inicio
		TimePreference horaInicioActualizacion = (TimePreference) preferenceCategoryActualizacion.findPreference("horaInicioActualizacion_"+numAlarma);
		horaInicioActualizacion.setHour(datosActualizacion.getHora());
		horaInicioActualizacion.setMinute(datosActualizacion.getMinutos());
		
	}
	
	
	/**
	 * Restores a configured widget. It reads the widget's stop and slot list from the "widgets"
	 * preferences, sends one GET_DATOS_RECONFIGURACION_PARADA request for the cascade lists, and
	 * fills the slot preferences right away without waiting for the reply. The four lists are
	 * filled and selected later, in handleMessage.
	 */
	@SuppressWarnings("deprecation")
	private void configuracionInicialReconfiguracionWidget(){
		
		// Obtenemos el objeto de la parada configurada
		Gson gson = new Gson();
		// Same file and key scheme that the accept button writes to, e.g. "parada_" followed by
		// the widget id.
		SharedPreferences prefs = getSharedPreferences("widgets", MODE_PRIVATE);
		String paradaJSON = prefs.getString("parada_"+widgetId, "");
		Parada paradaConfiguradaWidget = gson.fromJson(paradaJSON, Parada.class);
		
		// Obtenemos la lista de actualizaciones programadas
		String listaActualizacionesProgramadasJSON = prefs.getString("actualizaciones_"+widgetId, "[]");
		// Gson needs the full generic type here; with only ArrayList.class the elements would not
		// be built as ActualizacionProgramada objects.
		Type tipoListaActualizacionProgramada = new TypeToken<ArrayList<ActualizacionProgramada>>() {}.getType();
		ArrayList<ActualizacionProgramada> listaActualizacionesProgramadas = gson.fromJson(listaActualizacionesProgramadasJSON, tipoListaActualizacionProgramada);
		
		// Pedimos al servicio todos los datos de la parada configurada
		Bundle parametrosServicio = new Bundle();
		// The reply carries the same tipoServicio.
		parametrosServicio.putInt("tipoServicio", ServiceBusController.GET_DATOS_RECONFIGURACION_PARADA);
		parametrosServicio.putInt("widgetId", widgetId);
		// The stored stop travels with the request, and the reply handler reads a stop back under
		// this same key to select the four lists.
		parametrosServicio.putSerializable("paradaConfiguradaWidget", paradaConfiguradaWidget);
		
		invocarServicio(parametrosServicio);
		// Showing the dialog after the request has started is still in time. The reply is queued
		// on the main thread and cannot be handled until this method and onCreate return.
		pd = ProgressDialog.show(this,res.getString(R.string.info_cargandoDatos), res.getString(R.string.info_esperePorfavor));		
		
		// Seteamos el valor del número de alarmas programadas.
		PreferenceScreen psContenedor = getPreferenceScreen();
		ListPreference lpNumeroActualizacionesProgramadas = (ListPreference) findPreference("numeroActualizacionesProgramadas");
		int numeroDeActualizacionesProgramadas = listaActualizacionesProgramadas.size();
		// The count is set as a string; two stored slots give "2". Setting a value in code does
		// not call the count listener, so the switch below adds the matching categories itself.
		lpNumeroActualizacionesProgramadas.setValue(String.valueOf(numeroDeActualizacionesProgramadas));
		
		// Seteamos las preferencias de las actualizaciones 
		ActualizacionProgramada datosActualizacion = null;
		// The cases fall through, so a count of N adds categories N down to 1 and fills them from
		// list indexes N-1 down to 0. With 3 stored slots, index 2 goes to category 3, index 1 to
		// category 2 and index 0 to category 1. A count of 0, or more than 4, adds nothing.
		switch(numeroDeActualizacionesProgramadas){
		case 4:
			datosActualizacion = listaActualizacionesProgramadas.get(3);
			psContenedor.addPreference(preferenceCategoryActualizacionProgramada4);
			setearAlarmaEnReconfiguracion(datosActualizacion, preferenceCategoryActualizacionProgramada4, 4);
		case 3:
			datosActualizacion = listaActualizacionesProgramadas.get(2);
			psContenedor.addPreference(preferenceCategoryActualizacionProgramada3);
			setearAlarmaEnReconfiguracion(datosActualizacion, preferenceCategoryActualizacionProgramada3, 3);
		case 2:
			datosActualizacion = listaActualizacionesProgramadas.get(1);
			psContenedor.addPreference(preferenceCategoryActualizacionProgramada2);			
			setearAlarmaEnReconfiguracion(datosActualizacion, preferenceCategoryActualizacionProgramada2, 2);
		case 1:
			datosActualizacion = listaActualizacionesProgramadas.get(0);
			psContenedor.addPreference(preferenceCategoryActualizacionProgramada1);
			setearAlarmaEnReconfiguracion(datosActualizacion, preferenceCategoryActualizacionProgramada1, 1);
		}		 
		
		// Enabled because accept reads paradasLinea, which the reconfiguration reply fills.
		Button btnAceptar = (Button) findViewById(R.id.btnAceptarPie);
		// In a reconfiguration a stop is already stored, so Aceptar starts enabled. It reads
		// paradasLinea, which is filled by the reply to GET_DATOS_RECONFIGURACION_PARADA.
		btnAceptar.setEnabled(true);		
	}
	
	/**
	 * Builds the group list. Labels come from group names and values from the map keys as strings,
	 * both taken in the map's iteration order so label i matches value i. A group keyed 7 gets the
	 * value "7", which the group listener parses back to 7.
	 */
	private void setGruposPreferences(ListPreference lpGrupo, Map<Integer, Grupo> gruposLineaAux){
		ArrayList<String> arrayNombreGrupo = new ArrayList<String>();
		ArrayList<String> arrayValueGrupo = new ArrayList<String>();
		
		for(Map.Entry<Integer, Grupo> entry : gruposLineaAux.entrySet()){
			Grupo grupoAux = entry.getValue();
			arrayNombreGrupo.add(grupoAux.getNombreGrupo());
			arrayValueGrupo.add(String.valueOf(entry.getKey()));		
		}
		
		lpGrupo.setEntries(arrayNombreGrupo.toArray(new String[arrayNombreGrupo.size()]));
		lpGrupo.setEntryValues(arrayValueGrupo.toArray(new String[arrayValueGrupo.size()]));
		lpGrupo.setEnabled(true);
	}
	
	/**
	 * Same construction for lines; each label is the Linea's toString and each value is its line
	 * id.
	 */
	private void setLineasPreferences(ListPreference lpLinea, Map<Integer,Linea> lineasAux){
		ArrayList<String> arrayNombreLinea = new ArrayList<String>();
		ArrayList<String> arrayValueLinea = new ArrayList<String>();
		
		for(Map.Entry<Integer, Linea> entry : lineasAux.entrySet()){
			Linea lineaAux = entry.getValue();
			arrayNombreLinea.add(lineaAux.toString());
			arrayValueLinea.add(String.valueOf(entry.getKey()));		
		}
		
		lpLinea.setEntries(arrayNombreLinea.toArray(new String[arrayNombreLinea.size()]));
		lpLinea.setEntryValues(arrayValueLinea.toArray(new String[arrayValueLinea.size()]));	
		lpLinea.setEnabled(true);	
	}
	
	
	/**
	 * Same construction for destinations; each value is the destination code used as the map key.
	 */
	private void setDestinosPreferences(ListPreference lpDestino, Map<Integer,Destino> destinosLineaAux){
		ArrayList<String> arrayNombreDestino = new ArrayList<String>();
		ArrayList<String> arrayValueDestino = new ArrayList<String>();
		
		for(Map.Entry<Integer, Destino> entry : destinosLineaAux.entrySet()){
			Destino destinoAux = entry.getValue();
			arrayNombreDestino.add(destinoAux.getNombreDestino());
			arrayValueDestino.add(String.valueOf(entry.getKey()));		
		}
		
		lpDestino.setEntries(arrayNombreDestino.toArray(new String[arrayNombreDestino.size()]));
		lpDestino.setEntryValues(arrayValueDestino.toArray(new String[arrayValueDestino.size()]));	
		lpDestino.setEnabled(true);	
	}
	
	/**
	 * Same construction for stops. Stop number 123 shows as "123 - " followed by its name and gets
	 * the value "123", which accept parses back to look up the stop.
	 */
	private void setParadasPreferences(ListPreference lpParada, Map<Integer, Parada> paradasLineaAux){
		ArrayList<String> arrayNombreParada = new ArrayList<String>();
		ArrayList<String> arrayValueParada = new ArrayList<String>();

		for(Map.Entry<Integer, Parada> entry : paradasLineaAux.entrySet()){
			Parada paradaAux = entry.getValue();
			arrayNombreParada.add(paradaAux.getNumeroParada()+" - "+paradaAux.getNombreParada());
			arrayValueParada.add(String.valueOf(entry.getKey()));		
		}		

		lpParada.setEntries(arrayNombreParada.toArray(new String[arrayNombreParada.size()]));
		lpParada.setEntryValues(arrayValueParada.toArray(new String[arrayValueParada.size()]));	
		lpParada.setEnabled(true);	
	}
	
	/**
	 * Sends a request to ServiceBusController: the caller's bundle plus a Messenger for
	 * handlerServiceBus under "messengerWidget", which gives the service a way to post its reply
	 * to handleMessage. Each call wraps the same handler in a new Messenger.
	 */
	private void invocarServicio(Bundle parametros){
		Intent intent = new Intent(this,ServiceBusController.class);
		Messenger messenger = new Messenger(handlerServiceBus);
		parametros.putParcelable("messengerWidget", messenger);
		intent.putExtras(parametros);
		startService(intent);		
	}
	
	/**
	 * Requests the group list for a new widget; handlerGetGrupos fills the group preference from
	 * the reply.
	 */
	private void inicializarPreferencias_TiposLineaBus(){
		Bundle parametrosServicio = new Bundle();
		parametrosServicio.putInt("tipoServicio", ServiceBusController.GET_GRUPOS);
		parametrosServicio.putInt("widgetId", widgetId);				
		invocarServicio(parametrosServicio);
		pd = ProgressDialog.show(this,res.getString(R.string.info_cargandoDatos), res.getString(R.string.info_esperePorfavor));		
	}
	
	/**
	 * Wires the four-level cascade. Changing a level disables and clears every level below it and
	 * the accept button, nulls the matching maps and requests the data for the next level; only
	 * picking a stop enables accept again.
	 */
	@SuppressWarnings("deprecation")
	private void inicializarPreferencias_SeleccionaBus(){

		final ListPreference lpGrupo = (ListPreference) findPreference("grupo");
		final ListPreference lpLineas = (ListPreference) findPreference("linea");
		final ListPreference lpDestino = (ListPreference) findPreference("destino");
		final ListPreference lpParada = (ListPreference) findPreference("parada"); 
		// Looked up once here and captured by all four listeners.
		final Button btnAceptar = (Button) findViewById(R.id.btnAceptarPie);
		
		lpGrupo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Deshabilitamos todos los listbox de la parada
				lpLineas.setEnabled(false);
				lpDestino.setEnabled(false);
				lpParada.setEnabled(false);
				btnAceptar.setEnabled(false);
				
				// Reseteamos todos los listbox de la parada
				lpLineas.setEntries(null);
				lpLineas.setEntryValues(null);
				lpLineas.setValue(null);
				
				lpDestino.setEntries(null);
				lpDestino.setEntryValues(null);	
				lpDestino.setValue(null);
				
				lpParada.setEntries(null);
				lpParada.setEntryValues(null);
				lpParada.setValue(null);
				
				// Reiniciamos las variables auxiliares para la obtención de datos de la parada.
				lineas = null;
				destinosLinea = null;		
				paradasLinea = null;
				
				// The new value is the chosen entry value, i.e. the group id as a string, as built
				// in setGruposPreferences.
				String idGrupo = (String) newValue;

				// Relies on gruposLinea having been filled by a groups or reconfiguration reply.
				Grupo grupo = gruposLinea.get(Integer.parseInt(idGrupo));
				
				// Llamamos al servicio para obtener las líneas que trabajan con este grupo.
				Bundle parametrosServicio = new Bundle();
				parametrosServicio.putInt("tipoServicio", ServiceBusController.GET_LINEAS);
				parametrosServicio.putInt("idGrupo", grupo.getId());
				parametrosServicio.putInt("widgetId", widgetId);				
				invocarServicio(parametrosServicio);
				pd = ProgressDialog.show(ConfigWidgetActivity.this,res.getString(R.string.info_cargandoDatos), res.getString(R.string.info_esperePorfavor));

				// Returning true accepts the change, so the list keeps the new value.
				return true;
			}
			
		});
		
		// Same pattern one level down: the group choice stays, while destination and stop are
		// cleared and disabled.
		lpLineas.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// Deshabilitamos el botón de aceptar y todos los listbox por debajo de este.
				btnAceptar.setEnabled(false);
				lpDestino.setEnabled(false);
				lpParada.setEnabled(false);
				
				// Reseteamos todos los listbox por debajo de este.
				lpDestino.setEntries(null);
				lpDestino.setEntryValues(null);

				lpParada.setEntries(null);
				lpParada.setEntryValues(null);
				lpParada.setValue(null);
				lpDestino.setValue(null);
				
				// Reiniciamos las variables auxiliares.
				destinosLinea = null;
				paradasLinea = null;
				
				String idLinea = (String) newValue;

				// The string value parses back to the line id, which is the key that
				// convertirLinkedHashMapLineas used.
				Linea lineaSelected = lineas.get(Integer.parseInt(idLinea));
				
				// Llamamos al servicio para obtener los destinos de esta línea
				Bundle parametrosServicio = new Bundle();
				parametrosServicio.putInt("tipoServicio", ServiceBusController.GET_DESTINOS);
				parametrosServicio.putInt("idLinea", lineaSelected.getIdLinea());
				parametrosServicio.putInt("widgetId", widgetId);				
				invocarServicio(parametrosServicio);
				pd = ProgressDialog.show(ConfigWidgetActivity.this,res.getString(R.string.info_cargandoDatos), res.getString(R.string.info_esperePorfavor));
				
				return true;
			}
			
		});
		
		// Same pattern for the last request level: only the stop list is cleared before its data
		// is requested.
		lpDestino.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// Deshabilitamos el botón de aceptar y el listbox por debajo de este.
				btnAceptar.setEnabled(false);
				lpParada.setEnabled(false);
				
				// Reseteamos paradas del destino
				lpParada.setEntries(null);
				lpParada.setEntryValues(null);
				lpParada.setValue(null);
				
				// Reiniciamos las variables auxiliares
				paradasLinea = null;
				
				String codigoDestino = (String) newValue;
				// Destination codes are the keys of destinosLinea, so a value of "5" looks up code
				// 5.
				Destino destino = destinosLinea.get(Integer.parseInt(codigoDestino));

				// Llamamos al servicio para obtener el listado de paradas para esta linea-destino
				Bundle parametrosServicio = new Bundle();
				parametrosServicio.putInt("tipoServicio", ServiceBusController.GET_PARADAS_DESTINO);
				// The whole Destino object is sent, serialized into the bundle, rather than only
				// its code.
				parametrosServicio.putSerializable("destino", destino);
				parametrosServicio.putInt("widgetId", widgetId);				
				invocarServicio(parametrosServicio);
				pd = ProgressDialog.show(ConfigWidgetActivity.this,res.getString(R.string.info_cargandoDatos), res.getString(R.string.info_esperePorfavor));
				return true;
			}
			
		});
		
		// Choosing a stop needs no request, because paradasLinea already holds the stop that
		// accept will save.
		lpParada.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// Habilitamos el botón de aceptar
				btnAceptar.setEnabled(true);
				
				return true;
			}
			
		});		
	}
	
	/**
	 * Hides the four slot categories and lets the slot count decide how many of them are shown.
	 */
	@SuppressWarnings("deprecation")
	private void inicializarPreferencias_ActualizacionesProgramadas(){
		preferenceCategoryActualizacionProgramada1 = (PreferenceCategory) findPreference("preferenceCategoryActualizacionProgramada1");
		preferenceCategoryActualizacionProgramada2 = (PreferenceCategory) findPreference("preferenceCategoryActualizacionProgramada2");
		preferenceCategoryActualizacionProgramada3 = (PreferenceCategory) findPreference("preferenceCategoryActualizacionProgramada3");
		preferenceCategoryActualizacionProgramada4 = (PreferenceCategory) findPreference("preferenceCategoryActualizacionProgramada4"); 
		
		final PreferenceScreen psContenedor = getPreferenceScreen();
		// All four are removed right away, so a new widget starts with no slots shown until a
		// count is picked; the fields keep the references for adding them back.
		psContenedor.removePreference(preferenceCategoryActualizacionProgramada1);
		psContenedor.removePreference(preferenceCategoryActualizacionProgramada2);
		psContenedor.removePreference(preferenceCategoryActualizacionProgramada3);
		psContenedor.removePreference(preferenceCategoryActualizacionProgramada4);		
		
		Preference lpNumeroActualizacionesProgramadas = findPreference("numeroActualizacionesProgramadas");		
		lpNumeroActualizacionesProgramadas.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				 
				int numeroDeActualizacionesProgramadas;					
				
				// The list value is a string, e.g. "3", parsed into the number of slots to show.
				numeroDeActualizacionesProgramadas = Integer.parseInt((String) newValue);

				// Everything is removed first so that lowering the count works: going from 3 to 1
				// removes categories 2 and 3 and adds back only category 1. Hidden categories keep
				// their stored values.
				psContenedor.removePreference(preferenceCategoryActualizacionProgramada1);
				psContenedor.removePreference(preferenceCategoryActualizacionProgramada2);
				psContenedor.removePreference(preferenceCategoryActualizacionProgramada3);
				psContenedor.removePreference(preferenceCategoryActualizacionProgramada4);
				
				// Se añaden tantas categorías como actualizaciones (los case caen al siguiente)
				switch (numeroDeActualizacionesProgramadas) {
				case 4:					
					psContenedor.addPreference(preferenceCategoryActualizacionProgramada4);					
				case 3:
					psContenedor.addPreference(preferenceCategoryActualizacionProgramada3);					
				case 2:
					psContenedor.addPreference(preferenceCategoryActualizacionProgramada2);					
				case 1:
					psContenedor.addPreference(preferenceCategoryActualizacionProgramada1);
				}
				return true;
			}
		});
		
	}
	
	/**
	 * Wires the footer buttons; accept writes the configuration, and cancel abandons it.
	 */
	@SuppressWarnings("deprecation")
	private void inicializarBotonesAceptarCancelar(){
		Button btnAceptar = (Button) findViewById(R.id.btnAceptarPie);
		Button btnCancelar = (Button) findViewById(R.id.btnCancelarPie);
		final ListPreference lpParada = (ListPreference) findPreference("parada");
		
		btnCancelar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Si estamos configurando un nuevo widget, eliminamos el widgetID de la zona de widgets activos de la aplicación.
				if(!esReconfiguracion){
					// Announces the new widget's id as deleted so receivers of that action can
					// drop it. In a reconfiguration the existing widget and its data are left as
					// they were.
					Intent intentDelete = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED);
					intentDelete.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
					sendBroadcast(intentDelete);					
				}
				
				// Nos salimos del Activity.				
				ConfigWidgetActivity.this.finish();
			}
		});		
		
		// Saves in a fixed order: stop and slots are read and turned into JSON, the preferences
		// are written, the alarms are rebuilt, the refresh is broadcast, and only then is the
		// result set and the activity finished.
		btnAceptar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
					
					
					SharedPreferences prefsParadasWidget = getSharedPreferences("widgets", MODE_PRIVATE);
					SharedPreferences.Editor editor = prefsParadasWidget.edit();

					Gson gson = new Gson();
					
					// The stop value is the stop number as a string, so "123" looks up
					// paradasLinea.get(123).
					int numeroParada = Integer.parseInt(lpParada.getValue());
					Parada parada = paradasLinea.get(numeroParada);
					
					ArrayList<ActualizacionProgramada> listaActualizacionesProgramadas = getActualizacionesProgramadas();
					
					String paradaJSON = gson.toJson(parada);
					// The same generic list type is used when reading this JSON back in
					// configuracionInicialReconfiguracionWidget.
					Type tipoListaActualizacionProgramada = new TypeToken<ArrayList<ActualizacionProgramada>>() {}.getType();
					String listaActualizacionesProgramadasJSON = gson.toJson(listaActualizacionesProgramadas, tipoListaActualizacionProgramada);

					
					if(esReconfiguracion){
						// Only a reconfiguration calls eliminarAlarmas, and it runs before
						// crearAlarmas below adds alarms for the new slot list.
						editor.remove("parada_"+widgetId);
						editor.remove("actualizaciones_"+widgetId);						
						
						// Eliminamos todas las alarmas asociadas a la gestión de este widget.
						GestionAlarmas.eliminarAlarmas(ConfigWidgetActivity.this, widgetId);						
					}
					
					editor.putString("parada_"+widgetId, paradaJSON);					
					editor.putString("actualizaciones_"+widgetId, listaActualizacionesProgramadasJSON);
					// commit writes synchronously, so the data for this widget id is already
					// written when the alarms are created and the refresh is broadcast.
					editor.commit();	

					// Creamos las alarmas para la gestión de las actualizaciones del widget
					GestionAlarmas.crearAlarmas(ConfigWidgetActivity.this, widgetId, listaActualizacionesProgramadas);

					// Notificamos al widget que sus preferencias han cambiado para que refresque los datos.
					Intent intentUpdate = new Intent("com.app.bustest.ACTUALIZAR_WIDGET");
					// The refresh action carries the widget id so receivers can tell which widget
					// changed.
					intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
					sendBroadcast(intentUpdate);	
					
					// Devolvemos el ID que nos identifica como widget y salimos.
					Intent resultado = new Intent();
					resultado.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
					// RESULT_OK with the widget id tells the widget host that the configuration
					// finished and the widget should be kept.
					setResult(RESULT_OK, resultado);
					
					// Set before finish so that onDestroy does not treat this exit as abandoned.
					todoBien = true;
					ConfigWidgetActivity.this.finish();				
			
			}
		});		
	}

	/** Se ejecuta esto siempre que se cierre el activitiy. **/	
	@Override
	protected void onDestroy() {
		// isFinishing is false when the activity is only being recreated, e.g. after a rotation,
		// so a recreation never deletes the widget. A finish without accept, such as the back key,
		// does.
		if(isFinishing() && !todoBien){
			// Si estamos configurando un nuevo widget, eliminamos el widgetID de la zona de widgets activos de la aplicación.
			if(!esReconfiguracion){
				Intent intentDelete = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED);
				intentDelete.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				sendBroadcast(intentDelete);				
			}
		}
		super.onDestroy();
	}	
	
	/**
	 * Builds the slot list from the first N slot categories. A count of "2" reads
	 * horaInicioActualizacion_1 and _2 and duracionActualizacion_1 and _2, in that order.
	 */
	@SuppressWarnings("deprecation")
	private ArrayList<ActualizacionProgramada> getActualizacionesProgramadas(){
		ArrayList<ActualizacionProgramada> listaActualizacionesProgramadas = new ArrayList<ActualizacionProgramada>();
		
		ListPreference lpNumeroActualizacionesProgramadas = (ListPreference) findPreference("numeroActualizacionesProgramadas");
		// The slot count must already hold a value; its string is parsed as the loop bound.
		int numeroActualizacionesProgramadas = Integer.parseInt(lpNumeroActualizacionesProgramadas.getValue());
		
		for(int i=0;i<numeroActualizacionesProgramadas;i++){
		
			int indice = i+1; // Indice para cargar el preference. (Empiezan en 1)
			TimePreference tp = (TimePreference) findPreference("horaInicioActualizacion_"+indice);
			ListPreference preference = (ListPreference) findPreference("duracionActualizacion_"+indice);
			
			Integer duracion;
			try{
				// Integer.parseInt throws NumberFormatException for a null or non-numeric value,
				// e.g. a slot whose duration was never picked, and such a slot gets a duration of
				// 1.
				duracion = Integer.parseInt(preference.getValue());
			}
			catch(NumberFormatException e){
				duracion = 1;
			}
			int hora = tp.getHour();
			int minutos = tp.getMinute();
			
			// Arguments go in the order hour, minutes, duration, matching getHora, getMinutos and
			// getDuracion when a slot is restored.
			listaActualizacionesProgramadas.add(new ActualizacionProgramada(hora, minutos, duracion));			
		}
		
		return listaActualizacionesProgramadas;
		
	}
	
	/**
	 * Non-static inner handler: it writes the activity's map fields and looks up its preferences
	 * directly, always on the main thread.
	 */
	class HandlerServiceBus extends Handler{
		
		/**
		 * A LinkedHashMap keeps the service's list order, so the group list shows in that order.
		 * If a group id appears twice, the later object replaces the earlier one but keeps the
		 * first one's position.
		 */
		LinkedHashMap<Integer,Grupo> convertirLinkedHashMapGrupos(ArrayList<Grupo> listaGrupos){
			LinkedHashMap<Integer,Grupo> linkedHashMapListaGrupo = new LinkedHashMap<Integer,Grupo>();
			Grupo grupo;
			
			for(int i=0;i<listaGrupos.size();i++){
				grupo = listaGrupos.get(i);
				linkedHashMapListaGrupo.put(grupo.getId(), grupo);
			}			
			
			return linkedHashMapListaGrupo;			
		}

		/**
		 * Keyed by line id, the same value the line listener sends as "idLinea".
		 */
		LinkedHashMap<Integer,Linea> convertirLinkedHashMapLineas(ArrayList<Linea> listaLineas){
			LinkedHashMap<Integer,Linea> linkedMapListaLineas = new LinkedHashMap<Integer,Linea>();
			Linea linea;
			
			for(int i=0;i<listaLineas.size();i++){
				linea = listaLineas.get(i);
				linkedMapListaLineas.put(linea.getIdLinea(), linea);
			}			
			
			return linkedMapListaLineas;			
		}
		
		/**
		 * Keyed by destination code, matching the entry values of the destination list.
		 */
		LinkedHashMap<Integer,Destino> convertirLinkedHashMapDestinos(ArrayList<Destino> listaDestinos){
			LinkedHashMap<Integer,Destino> linkedHashMapListaDestinos = new LinkedHashMap<Integer,Destino>();
			Destino destino;
			
			for(int i=0;i<listaDestinos.size();i++){
				destino = listaDestinos.get(i);
				linkedHashMapListaDestinos.put(destino.getCodigoDestino(), destino);
			}			
			
			return linkedHashMapListaDestinos;			
		}		

		/**
		 * Keyed by stop number; two stops with the same number leave only the later one.
		 */
		LinkedHashMap<Integer,Parada> convertirLinkedHashMapParadas(ArrayList<Parada> listaParadas){
			LinkedHashMap<Integer,Parada> linkedHashMapListaParadas = new LinkedHashMap<Integer,Parada>();
			Parada parada;
			
			for(int i=0;i<listaParadas.size();i++){
				parada = listaParadas.get(i);
				linkedHashMapListaParadas.put(parada.getNumeroParada(), parada);
			}			
			
			return linkedHashMapListaParadas;			
		}

		@SuppressWarnings({"unchecked", "deprecation"})
		void handlerGetGrupos(Bundle bundleServicio){
			ArrayList<Grupo> gruposLineasAux;

			
			gruposLineasAux = (ArrayList<Grupo>) bundleServicio.getSerializable("grupos");
			gruposLinea = convertirLinkedHashMapGrupos(gruposLineasAux);
			
			ListPreference lpGrupo = (ListPreference) findPreference("grupo");
			setGruposPreferences(lpGrupo, gruposLinea);
		}		
		
		@SuppressWarnings({"unchecked", "deprecation"})
		void handlerGetLineas(Bundle bundleServicio){
			ArrayList<Linea> lineasAux;
			
			lineasAux = (ArrayList<Linea>) bundleServicio.getSerializable("lineas");
			lineas = convertirLinkedHashMapLineas(lineasAux);
			
			ListPreference lpLinea = (ListPreference) findPreference("linea");
			setLineasPreferences(lpLinea, lineas);
		}
		
		@SuppressWarnings({"unchecked", "deprecation"})
		void handlerGetDestinos(Bundle bundleServicio){
			ArrayList<Destino> destinosLineaAux;
			
			destinosLineaAux = (ArrayList<Destino>) bundleServicio.getSerializable("destinos");
			destinosLinea = convertirLinkedHashMapDestinos(destinosLineaAux);
			
			ListPreference lpDestino = (ListPreference) findPreference("destino");
			setDestinosPreferences(lpDestino, destinosLinea);
		}
		
		@SuppressWarnings({"unchecked", "deprecation"})
		void handlerGetParadasDestinos(Bundle bundleServicio){
			ArrayList<Parada> paradasLineaAux;

			paradasLineaAux = (ArrayList<Parada>) bundleServicio.getSerializable("paradas");
			paradasLinea = convertirLinkedHashMapParadas(paradasLineaAux);
			
			ListPreference lpParada = (ListPreference) findPreference("parada");
			setParadasPreferences(lpParada, paradasLinea);
		}		

		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			Bundle bundleServicio = msg.getData();
			// Only the lines, destinations and stops replies branch on resultado; the groups and
			// reconfiguration replies use the data directly.
			int resultado = bundleServicio.getInt("resultado");
			int tipoServicio = bundleServicio.getInt("tipoServicio");
			Parada paradaConfiguradaWidget;

			switch(tipoServicio){
			
			case ServiceBusController.GET_GRUPOS: // Grupos
				handlerGetGrupos(bundleServicio);
				break;
				
			case ServiceBusController.GET_LINEAS: // Líneas del grupo
				if(resultado==ServiceBusController.RESULTADO_OK){ // En este caso se han obtenido las líneas correctamente.
					handlerGetLineas(bundleServicio);
				}				
				else{
					// On failure the dialog is closed and a message is shown; the next list stays
					// disabled and empty.
					pd.dismiss();
					Toast.makeText(ConfigWidgetActivity.this, res.getString(R.string.error_obtencionLineas), Toast.LENGTH_LONG).show();
				}
				break;
				
			case ServiceBusController.GET_DESTINOS: // Destinos de la línea
				if(resultado==ServiceBusController.RESULTADO_OK){ // En este caso se han obtenido los destinos correctamente.
					handlerGetDestinos(bundleServicio);
				}				
				else{
					pd.dismiss();
					Toast.makeText(ConfigWidgetActivity.this, res.getString(R.string.error_obtencionDestinos), Toast.LENGTH_LONG).show();
				}				
				
				break;

			case ServiceBusController.GET_PARADAS_DESTINO: // Paradas del destino
				if(resultado==ServiceBusController.RESULTADO_OK){ // En este caso se han obtenido las paradas correctamente.
					handlerGetParadasDestinos(bundleServicio);
				}				
				else{
					pd.dismiss();
					Toast.makeText(ConfigWidgetActivity.this, res.getString(R.string.error_obtencionParadas), Toast.LENGTH_LONG).show();
				}
				break;
				
			case ServiceBusController.GET_DATOS_RECONFIGURACION_PARADA: // Todos los datos de la parada configurada

				// A reconfiguration reply must carry all four lists, because each handler reads
				// its own key without checking.
				handlerGetGrupos(bundleServicio);
				handlerGetLineas(bundleServicio);
				handlerGetDestinos(bundleServicio);
				handlerGetParadasDestinos(bundleServicio);
				
				paradaConfiguradaWidget = (Parada) bundleServicio.getSerializable("paradaConfiguradaWidget");	

				ListPreference lpGrupo = (ListPreference) findPreference("grupo");
				ListPreference lpLineas = (ListPreference) findPreference("linea");
				ListPreference lpDestino = (ListPreference) findPreference("destino");
				ListPreference lpParada = (ListPreference) findPreference("parada");
				
				// Each stored id matches an entry value because the maps are keyed by those same
				// ids. Setting the values in code does not call the change listeners, so no new
				// requests start and the lists just filled are not cleared.
				lpGrupo.setValue(String.valueOf(paradaConfiguradaWidget.getIdGrupo()));				
				lpLineas.setValue(String.valueOf(paradaConfiguradaWidget.getIdLinea()));
				lpDestino.setValue(String.valueOf(paradaConfiguradaWidget.getDestino().getCodigoDestino()));
				lpParada.setValue(String.valueOf(paradaConfiguradaWidget.getNumeroParada()));
			}
			
			// One dismiss here covers every reply type, including the two that only fill lists.
			pd.dismiss();
		}
	}

}
