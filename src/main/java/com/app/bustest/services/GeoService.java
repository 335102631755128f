/*
 * Calls a remote SOAP 1.2 service through ksoap2 to get the bus arrivals at one stop. It turns
 * each returned entry into a TiempoBus whose Parada holds only the line name and the stop number.
 * Each request starts with the client id, then adds the method's own parameters, and is sent with
 * a keep-alive header. The response's first child is read as the list of arrivals, and failures of
 * any kind leave as a single BusServiceException.
 */
package com.app.bustest.services;

import com.app.bustest.model.Parada;
import com.app.bustest.model.TiempoBus;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class GeoService {

    // URL; la propiedad del sistema emt.url cambia el servidor (esquema, host y puerto)
    private final String URL_WS = System.getProperty("emt.url", "https://servicios.emtmadrid.es:8443") + "/geo/servicegeo.asmx";
    // Namespace del endpoint
    private static final String NAMESPACE = "http://tempuri.org/";

    private static final String PassKey = "YOUR_PASS_KEY";
    private static final String idClient = "YOUR_CLIENT_ID";


    /**
     * Each parameter is a String-typed property in the same namespace as the request.
     */
    private PropertyInfo createProperty(String name, String value){
        PropertyInfo prop = new PropertyInfo();
        prop.namespace = NAMESPACE;
        prop.setName(name);
        prop.setValue(value);
        prop.setType(String.class);
        return prop;
    }

    /**
     * Puts idClient first in every request; callers append their own parameters after it, and the
     * properties are serialized in the order they are added.
     */
    private SoapObject createSoapObject(String methodName){
        SoapObject request = new SoapObject(NAMESPACE, methodName);
        request.addProperty(createProperty("idClient", idClient));
        return request;
    }

    /**
     * Success means the first child holds at least one entry. An empty result therefore gives an
     * empty list rather than an exception.
     */
    private boolean tuvoExitoLaResponse(SoapObject response){
        SoapObject root= (SoapObject) response.getProperty(0);
        int resultado=root.getPropertyCount();
        return resultado!=0;
    }

    public ArrayList<TiempoBus> GetArrivesStop(String numParada) throws BusServiceException {

        ArrayList<TiempoBus> ListTiempoBus = new ArrayList<TiempoBus>();

        try {

            SoapObject request = createSoapObject("getArriveStop");
            request.addProperty(createProperty("passKey", PassKey));
            request.addProperty(createProperty("idStop", numParada));
            request.addProperty(createProperty("statistics", ""));
            request.addProperty(createProperty("cultureInfo", ""));

            SoapSerializationEnvelope envelope =
                    new SoapSerializationEnvelope(SoapEnvelope.VER12);
            envelope.setOutputSoapObject(request);

            List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
            headerList.add(new HeaderProperty("Connection", "keep-alive"));


            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL_WS);
            androidHttpTransport.debug = false;

            // The SOAP action is the namespace followed by the method name.
            androidHttpTransport.call(NAMESPACE + "getArriveStop", envelope, headerList);

            SoapObject response = (SoapObject) envelope.getResponse();

            if (this.tuvoExitoLaResponse(response)) {

                SoapObject root = (SoapObject) response.getProperty(0);

                // Each child is one arrival. IdStop is parsed as an int, and TimeLeftBus and
                // DistanceBus as longs, so a missing or non-numeric field throws and is wrapped
                // below.
                for (int i = 0; i < root.getPropertyCount(); i++) {

                    SoapObject paradaSO = (SoapObject) root.getProperty(i);

                    int numeroParada = Integer.parseInt(paradaSO.getPropertyAsString("IdStop"));
                    String numLinea = paradaSO.getPropertyAsString("idLine");
                    long tiempoRestante = Long.parseLong(paradaSO.getPropertyAsString("TimeLeftBus"));
                    long distanciaBus = Long.parseLong(paradaSO.getPropertyAsString("DistanceBus"));

                    Parada paradaAux = new Parada(numLinea, numeroParada);

                    TiempoBus tiempoAux = new TiempoBus(tiempoRestante, distanciaBus, paradaAux);

                    ListTiempoBus.add(tiempoAux);
                }


            }

        } catch (Exception e) {
            // Catches every Exception, so any partly built list is dropped. Callers only ever see
            // a BusServiceException whose message names this class.
            throw new BusServiceException("Error en el servicio:"+this.getClass().getName(),e);
        }



        return ListTiempoBus;
    }

}
