package com.app.bustest.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;

import com.app.bustest.R;
import com.app.bustest.androidServices.Sistema;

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
		widgetId = shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(BusWidget.class, R.layout.bus_widget_main);
	}

	@After
	public void tearDown() {
		emt.parar();
	}

	private ActivityController<ConfigWidgetActivity> abrir(boolean esReconfiguracion) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(ctx, ConfigWidgetActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		if (esReconfiguracion) {
			intent.putExtra("esReconfiguracion", true);
		}
		ActivityController<ConfigWidgetActivity> controlador = Robolectric.buildActivity(ConfigWidgetActivity.class, intent).setup();
		Sistema.ejecutarServicios();
		return controlador;
	}

	@SuppressWarnings("deprecation")
	@Test
	public void nuevoWidgetMuestraLosGruposConAceptarDeshabilitado() {
		ConfigWidgetActivity actividad = abrir(false).get();

		ListPreference grupo = (ListPreference) actividad.findPreference("grupo");
		assertTrue(grupo.isEnabled());
		assertArrayEquals(new CharSequence[] {"Red Diurna Convencional", "Red Universitaria ", "Red Nocturna", "Lineas Aeropuerto"},
				grupo.getEntries());
		assertFalse(actividad.findViewById(R.id.btnAceptarPie).isEnabled());
	}
}
