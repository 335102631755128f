/*
 * Answers the app's browse queries from a local store and fills that store from remote services on
 * first use. Groups, lines and a line's stops all follow one pattern: check whether the store
 * already has them, fetch and insert them if not, then read the answer back from the store.
 * Arrival times skip the store. They come from GeoService, are cached by stop number for ten
 * seconds in a cache shared by every instance, and are then filtered to the caller's line.
 */
package com.app.bustest.services;

import android.content.Context;

import com.app.bustest.bdd.BddException;
import com.app.bustest.bdd.BddHelper;
import com.app.bustest.model.DBGrupo;
import com.app.bustest.model.DBLinea;
import com.app.bustest.model.Destino;
import com.app.bustest.model.Grupo;
import com.app.bustest.model.Linea;
import com.app.bustest.model.Parada;
import com.app.bustest.model.TiempoBus;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class BusService implements IBusService{

    private BddHelper bdHelper;
    /**
     * Static, so every BusService instance reads and fills the same entries. Each entry expires
     * ten seconds after it was written, and the next request after that reloads it.
     */
    private static Cache<Integer, ArrayList<TiempoBus>> cacheTiemposParada= CacheBuilder
                    .newBuilder().expireAfterWrite(10,TimeUnit.SECONDS).build();


    public BusService(Context contexto) {
        initDB(contexto);
    }


    private void initDB(Context contexto) {
        bdHelper = new BddHelper(contexto,"DBBusApp",null,14);
    }

    @Override
    public ArrayList<Grupo> getGrupos() throws BusServiceException{

        if(!bdHelper.isExistGrupos()) {

            ArrayList<DBGrupo> listDBGrupos = bdHelper.initListGroup();
            try {
                bdHelper.insertGrupos(listDBGrupos);
            } catch (BddException e) {
                throw new BusServiceException("Fallo en base de datos", e);
            }
        }

        return bdHelper.getGrupos();
    }


    @Override
    public ArrayList<Linea> getLineas(int idGrupo) throws BusServiceException {
        // The check is for any lines at all. The full line list is fetched and stored in one go,
        // and later calls for any group read only from the store.
        if(!bdHelper.isExistLineas()) {

            InfoBusService busService = new InfoBusService();
            ArrayList<DBLinea> listaDBLineas= busService.getListLines();

            try {
                bdHelper.insertLineas(listaDBLineas);
            }  catch (BddException e) {
                throw new BusServiceException("Fallo en base de datos", e);
            }
        }

        return bdHelper.getLineas(idGrupo);
    }



    @Override
    public ArrayList<Destino> getDestinos(String idLinea) throws BusServiceException {

        callBusService(idLinea);

        return bdHelper.getDestinos(idLinea);
    }


    @Override
    public ArrayList<Parada> getParadasDestino(Destino d) throws BusServiceException {

        String idLinea= d.getIdLinea();
        this.callBusService(idLinea);

        return bdHelper.getParadas(d);
    }


    @Override
    public ArrayList<TiempoBus> getTiempoBus(final Parada p) throws BusServiceException {

        ArrayList<TiempoBus> listaTiempos;

        try{

            // The key is the stop number only, so all lines at a stop share one remote call, and
            // concurrent misses on the same key wait for a single load. Guava wraps the checked
            // BusServiceException from the loader in ExecutionException and does not cache a
            // failed load.
            listaTiempos= cacheTiemposParada.get(p.getNumeroParada(),
                    new Callable<ArrayList<TiempoBus>>() {
                            @Override
                            public ArrayList<TiempoBus> call() throws BusServiceException {
                                GeoService busService = new GeoService();
                                return busService.GetArrivesStop(String.valueOf(p.getNumeroParada()));
                            }
                    });


        } catch (ExecutionException e) {
            throw new BusServiceException("Error en la cache al obtener los tiempos del bus",e);
        }

        // Filtering builds a new list, so the cached list stays untouched for other lines at the
        // same stop.
        return filtrarXLinea(listaTiempos, p);
    }


    private void callBusService(String idLinea) throws BusServiceException {
        // A line's stops are fetched only when the store has no record of that line. Both
        // getDestinos and getParadasDestino depend on this step running before they read.
        if (!bdHelper.isExistLinea(idLinea)) {

            InfoBusService busService = new InfoBusService();
            Linea linea = busService.GetRouteLines(idLinea);

            try {
                bdHelper.insertParadas(linea);
            } catch (BddException e) {
                throw new BusServiceException("Error en base de datos al insertar paradas",e);
            }
        }
    }


    private ArrayList<TiempoBus> filtrarXLinea(ArrayList<TiempoBus> listaTiempoBus,
                                                      Parada paradaDelWidget) {

        String numLineaParadaDelWidget = paradaDelWidget.getNombreLinea();
        ArrayList<TiempoBus> listaTiempoBusFiltrada = new ArrayList<>();

        for (int i = 0; i < listaTiempoBus.size(); i++) {

            TiempoBus tiempoBusAux = listaTiempoBus.get(i);
            String numLineaParadaAux = tiempoBusAux.getParada().getNombreLinea();

            // Compares line names as strings, so the widget stop's line name must not be null.
            // Example: results for lines "27", "5", "27" with widget line "27" keep the two "27"
            // entries, in their original order.
            if (numLineaParadaDelWidget.equals(numLineaParadaAux)) {
                listaTiempoBusFiltrada.add(tiempoBusAux);
            }
        }

        return listaTiempoBusFiltrada;
    }
}
