/*
 * Runs BusService and InfoBusService against the local bus server, which is started for each test
 * with fixed data. Robolectric gives the service an application context and its database. Results
 * are compared as text: textos takes each object's toString, and tiempos joins line name, seconds
 * left and distance into one string. The tests cover lines per group and how they are stored,
 * destinations and stops in route order, arrival times at a stop two lines share, the service's
 * group list, and the exception raised when the server can't be reached.
 */
package com.app.bustest.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.app.bustest.androidServices.Sistema;
import com.app.bustest.model.DBGrupo;
import com.app.bustest.model.Destino;
import com.app.bustest.model.Linea;
import com.app.bustest.model.Parada;
import com.app.bustest.model.TiempoBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import emt.ServidorEmt;

@RunWith(RobolectricTestRunner.class)
public class BusServiceTest {

	private ServidorEmt emt;
	private BusService servicio;

	@Before
	public void setUp() throws Exception {
		emt = Sistema.arrancarEmt();
		servicio = new BusService(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		emt.parar();
	}

	private static List<String> textos(List<?> objetos) {
		List<String> textos = new ArrayList<String>();
		for (Object objeto : objetos) {
			textos.add(objeto.toString());
		}
		return textos;
	}

	private static List<String> tiempos(List<TiempoBus> tiemposBus) {
		List<String> textos = new ArrayList<String>();
		for (TiempoBus tiempo : tiemposBus) {
			textos.add(tiempo.getParada().getNombreLinea() + " " + tiempo.getTiempoRestante() + "s " + tiempo.getDistanciaBus() + "m");
		}
		return textos;
	}

	@Test
	public void lineasDeUnGrupoSeDescarganUnaVezYSeLeenDeLaBaseDeDatos() throws Exception {
		assertEquals(List.of("1: Plaza Mayor - Estacion Norte", "2: Puerta Sur - Universidad", "C1: Circular"),
				textos(servicio.getLineas(1)));

		// With the server stopped, group 2's lines can only come from what the group 1 call
		// stored, so that call must have saved group 2's lines as well.
		emt.parar();
		ArrayList<Linea> grupo2 = servicio.getLineas(2);
		assertEquals(List.of("U: Campus - Residencias"), textos(grupo2));
		assertEquals(41, grupo2.get(0).getIdLinea());
	}

	@Test
	public void destinosPorSentidoYParadasEnOrdenDeRuta() throws Exception {
		ArrayList<Destino> destinos = servicio.getDestinos("1");
		assertEquals(2, destinos.size());
		assertEquals("Estacion Norte", destinos.get(0).getNombreDestino());
		// Destination codes follow the direction of travel: 1 is the trip toward Estacion Norte
		// and 2 is the return toward Plaza Mayor.
		assertEquals(1, destinos.get(0).getCodigoDestino());
		assertEquals("Plaza Mayor", destinos.get(1).getNombreDestino());
		assertEquals(2, destinos.get(1).getCodigoDestino());

		// The lines are loaded before the stops are requested, and the stops are then expected to
		// carry line "1" and group 1.
		servicio.getLineas(1);
		ArrayList<Parada> ida = servicio.getParadasDestino(destinos.get(0));
		assertEquals(List.of("101 - Plaza Mayor", "102 - Calle Real", "103 - Mercado Central", "104 - Estacion Norte"), textos(ida));
		assertEquals("1", ida.get(0).getNombreLinea());
		assertEquals(1, ida.get(0).getIdGrupo());
		assertEquals(List.of("111 - Estacion Norte", "112 - Hospital", "113 - Calle Ancha", "114 - Plaza Mayor"),
				textos(servicio.getParadasDestino(destinos.get(1))));
	}

	@Test
	public void tiemposDeUnaParadaCompartidaSoloDeLaLineaDeLaParada() throws Exception {
		servicio.getLineas(1);
		Parada mercadoLinea1 = servicio.getParadasDestino(servicio.getDestinos("1").get(0)).get(2);
		Parada mercadoLinea2 = servicio.getParadasDestino(servicio.getDestinos("2").get(0)).get(1);
		assertEquals(103, mercadoLinea2.getNumeroParada());

		// The server holds times for both lines at stop 103, but each call returns only its own
		// line's times, with the soonest first.
		assertEquals(List.of("1 40s 200m", "1 160s 800m", "1 180s 900m"), tiempos(servicio.getTiempoBus(mercadoLinea1)));
		assertEquals(List.of("2 60s 300m"), tiempos(servicio.getTiempoBus(mercadoLinea2)));
	}

	@Test
	public void gruposQueListaElServicio() throws Exception {
		ArrayList<DBGrupo> grupos = new InfoBusService().getListGroup();

		assertEquals(2, grupos.size());
		// Group ids come back as strings, not numbers.
		assertEquals("1", grupos.get(0).getId());
		assertEquals("Red Diurna Convencional", grupos.get(0).getNombreGrupo());
		assertEquals("2", grupos.get(1).getId());
		assertEquals("Red Universitaria", grupos.get(1).getNombreGrupo());
	}

	@Test
	public void servicioInalcanzableDaBusServiceException() {
		emt.parar();
		// Both the lines call and the times call must report the unreachable server as
		// BusServiceException. Any other exception type would escape the catch and fail the test.
		try {
			servicio.getLineas(1);
			fail("sin servicio no hay lineas");
		} catch (BusServiceException e) {
			// esperado
		}
		try {
			servicio.getTiempoBus(new Parada("1", 999));
			fail("sin servicio no hay tiempos");
		} catch (BusServiceException e) {
			// esperado
		}
	}
}
