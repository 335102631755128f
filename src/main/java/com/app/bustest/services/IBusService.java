/*
 * Contract for browsing from groups to lines, then to a line's destinations, a destination's stops
 * and the arrival times at a stop. Every step reports failures as BusServiceException.
 */
package com.app.bustest.services;

import com.app.bustest.model.Destino;
import com.app.bustest.model.Grupo;
import com.app.bustest.model.Linea;
import com.app.bustest.model.Parada;
import com.app.bustest.model.TiempoBus;

import java.util.ArrayList;

public interface IBusService {

    ArrayList<Grupo> getGrupos() throws BusServiceException;


    ArrayList<Linea> getLineas(int idGrupo) throws BusServiceException;


    ArrayList<Destino> getDestinos(String idLinea) throws BusServiceException;


    ArrayList<Parada> getParadasDestino(Destino d) throws BusServiceException;


    ArrayList<TiempoBus> getTiempoBus(Parada p) throws BusServiceException;
}
