/*
 * Queries a SOAP 1.2 bus web service through ksoap2 and turns its responses into model objects:
 * one line's stops split by direction, the list of lines, and the list of groups. Every request
 * starts with the client id and pass key, followed by any query properties such as today's date in
 * dd/MM/yyyy. tuvoExitoLaResponse checks each response, and records are read only when the result
 * code is "0". Failures during the call or the parsing are rethrown as BusServiceException. The
 * instances share no mutable state, and each call opens its own HttpTransportSE.
 */
package com.app.bustest.services;

import com.app.bustest.model.DBGrupo;
import com.app.bustest.model.DBLinea;
import com.app.bustest.model.DBParada;
import com.app.bustest.model.Linea;
import com.app.bustest.model.Toolbox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/*
Esta clase obtiene datos de los servicios WEB de la EMT y tiene los métodos necesarios para llamar a los servicios y procesar sus respuestas
*/
public class InfoBusService {
    // Identificador del cliente en el servicio.
    private static final String idClient = "YOUR_CLIENT_ID";

    // Clave de acceso al servicio.
    private static final String PassKey = "YOUR_PASS_KEY";

    // Espacio de nombres del servicio.
    private static final String NAMESPACE = "http://tempuri.org/";

    // Endpoint del servicio; la propiedad del sistema emt.url cambia el servidor (esquema, host y puerto).
    private final String URL_WS = System.getProperty("emt.url", "https://servicios.emtmadrid.es:8443") + "/bus/servicebus.asmx";

    // Formato de la fecha a usar en las querys
    private static final String FORMAT_DATE = "dd/MM/yyyy";

    /**
     * No setup is needed; URL_WS is resolved from the emt.url system property when the instance is
     * created, so changing that property later does not affect existing instances.
     */
    public InfoBusService()
    {

    }

    // Función que genera una propiedad para el SOAPObject
    private PropertyInfo createProperty(String nombrePropiedad,String valorPropiedad)
    {
        // Every value is sent as a String in the service namespace, including dates and line
        // numbers.
        PropertyInfo property= new PropertyInfo();
        property.namespace=NAMESPACE;
        property.setName(nombrePropiedad);
        property.setValue(valorPropiedad);
        property.setType(String.class);

        return property;
    }

    // Crea un objeto SOAP para solicitar información del servicio con los parámetros por defecto 
    private SoapObject createSoapObject(String requestName)
    {
        // Only GetRouteLines uses this; it adds the same two credentials that callSoapService
        // adds, so callers append their query properties after them.
        SoapObject SO_request = new SoapObject(NAMESPACE, requestName);

        SO_request.addProperty(createProperty("idClient", idClient));
        SO_request.addProperty(createProperty("PassKey", PassKey));

        return SO_request;
    }

    // Llama al servicio con el nombre del método, la acción SOAP y las propiedades de la petición, y devuelve la respuesta
    private SoapObject callSoapService(String requestName, String soapAction, ArrayList<PropertyInfo> listProperties) throws IOException, XmlPullParserException {


        // Credentials go first and properties keep the order they were added, so query properties
        // always follow idClient and PassKey.
        SoapObject SO_request = new SoapObject(NAMESPACE, requestName);
        SO_request.addProperty(createProperty("idClient", idClient));
        SO_request.addProperty(createProperty("PassKey", PassKey));

        // Añade las propiedades si la lista no viene vacía
        if(listProperties != null && !listProperties.isEmpty())
        {
            // A null or empty list sends only the credentials, which is how getListGroup calls it.
            for (int i = 0; i < listProperties.size(); i++) {
                SO_request.addProperty(listProperties.get(i));
            }
        }

        List<HeaderProperty> headerList =  new ArrayList<HeaderProperty>();
        headerList.add(new HeaderProperty("Connection", "keep-alive"));
        // The envelope uses SOAP 1.2, matching the envelope that GetRouteLines builds inline.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.setOutputSoapObject(SO_request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL_WS);
        androidHttpTransport.debug = false;

        // This blocks until the server answers; network errors raise IOException and malformed XML
        // raises XmlPullParserException, and both reach the caller.
        androidHttpTransport.call(soapAction, envelope,headerList);

        // The cast assumes the response body is a complex object; a primitive answer throws
        // ClassCastException, which the callers' generic catch wraps.
        SoapObject SO_response = (SoapObject) envelope.getResponse();

        return SO_response;

    }

    // Si el servicio salió correctamente el código de respuesta es 0 y dentro de la primera propiedad se encuentran los datos.
    private boolean tuvoExitoLaResponse(SoapObject response)
    {
        SoapObject resultObject;
        String strCodeResult;

        // The first property must be a complex object holding RESULTADO; any code other than "0"
        // returns false, and callers then return empty results instead of throwing.
        resultObject = (SoapObject) response.getProperty(0);

        strCodeResult = resultObject.getPropertyAsString("RESULTADO");

        // Capturar el resultado y validarlo
        return strCodeResult.equals("0");
    }


    /**
     * When the result code is not "0", this returns a Linea with neither direction list set; any
     * exception, including a bad Distance number, is wrapped with a generic message.
     */
    public Linea GetRouteLines(String numlinea) throws BusServiceException {
        SoapObject resultObject;
        Linea linea= new Linea();
        ArrayList<DBParada> listaParadaSentido1 = new ArrayList<DBParada>();
        ArrayList<DBParada> listaParadaSentido2 = new ArrayList<DBParada>();

        try
        {
            SoapObject SO_request = createSoapObject("GetRouteLines");

            SO_request.addProperty(createProperty("SelectDate", Toolbox.getDateNow(FORMAT_DATE)));
            SO_request.addProperty(createProperty("Lines", numlinea));

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
            envelope.setOutputSoapObject(SO_request);
            List<HeaderProperty> headerList =  new ArrayList<HeaderProperty>();
            headerList.add(new HeaderProperty("Connection", "keep-alive"));
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL_WS);
            androidHttpTransport.debug = false;

            androidHttpTransport.call(NAMESPACE + "GetRouteLines", envelope,headerList);
            SoapObject SO_response = (SoapObject) envelope.getResponse();

            boolean bExito = tuvoExitoLaResponse(SO_response);
            if(bExito) {
                DBParada paradaAux;
                resultObject = (SoapObject) SO_response.getProperty(0);

                int j = 1;
                // The first two properties of the result object are skipped, so stops are read
                // from index 2 on; a result object with 5 properties yields three stops, numbered
                // 1 to 3.
                for (int i = 2; i < resultObject.getPropertyCount(); i++) {
                    paradaAux = new DBParada();
                    SoapObject paradaSO = (SoapObject) resultObject.getProperty(i);

                    paradaAux.setNumLinea(paradaSO.getPropertyAsString("Line"));
                    paradaAux.setNombreParada(paradaSO.getPropertyAsString("Name"));
                    paradaAux.setNumParada(paradaSO.getPropertyAsString("Node"));
                    paradaAux.setSentido(paradaSO.getPropertyAsString("SecDetail"));
                    // A Distance value that is not numeric throws NumberFormatException, which is
                    // rethrown as BusServiceException.
                    paradaAux.setDistanciaCabecera(Long.parseLong(paradaSO.getPropertyAsString("Distance")));
                    // j counts stops across both directions, not within each one: if stops one and
                    // two go to direction 1 and stop three to direction 2, stop three gets order
                    // 3.
                    paradaAux.setOrdenParada(j);
                    // The SecDetail value is stored as text but compared as an int; any value
                    // other than 1 sends the stop to the second list.
                    if (paradaAux.getSentido()==1)
                    {
                        listaParadaSentido1.add(paradaAux);
                    }
                    else
                    {
                        listaParadaSentido2.add(paradaAux);
                    }
                    j++;
                }
                linea.setSentido1(listaParadaSentido1);
                linea.setSentido2(listaParadaSentido2);
            }
            return linea;
        }
        catch (Exception e) {
            throw new BusServiceException("Error en el servicio:"+ this.getClass().getName(), e);
        }
    }

    public ArrayList<DBLinea> getListLines() throws BusServiceException {
        SoapObject resultObject;
        ArrayList<DBLinea> listaLineas = new ArrayList<DBLinea>();
        ArrayList<PropertyInfo> listProperties = new ArrayList<PropertyInfo>();

// Añadimos las propiedades necesarias para obtener las líneas
        listProperties.add(createProperty("SelectDate", Toolbox.getDateNow(FORMAT_DATE)));
        // Lines is sent as an empty string here, while GetRouteLines sends a specific line number.
        listProperties.add(createProperty("Lines", ""));
        try
        {
            // Llamamos al servicio con las propiedades por defecto y las de esta consulta.
            SoapObject SO_response = callSoapService("GetListLines", NAMESPACE + "GetListLines", listProperties);

            boolean bExito = tuvoExitoLaResponse(SO_response);

            if(bExito) {
                // Obtenemos la primera propiedad del objeto
                resultObject = (SoapObject) SO_response.getProperty(0);

                // Lines are numbered by their position in the response, starting at 1 for the
                // entry at index 2.
                int j = 1;
                for (int i = 2; i < resultObject.getPropertyCount(); i++) {
                    DBLinea lineaAux = new DBLinea();
                    SoapObject lineaSO = (SoapObject) resultObject.getProperty(i);

                    lineaAux.setIdSubGrupo(lineaSO.getPropertyAsString("GroupNumber"));
                    lineaAux.setId(lineaSO.getPropertyAsString("Line"));
                    lineaAux.setNumLinea(lineaSO.getPropertyAsString("Label"));
                    lineaAux.setNombreCabecera(lineaSO.getPropertyAsString("NameA"));
                    PropertyInfo pi = new PropertyInfo();
                    // The type check uses the property at position 6, but the value is then read
                    // by the name NameB, so the check only holds while NameB sits at that
                    // position.
                    lineaSO.getPropertyInfo(6, pi);
                    String auxNombreDestino=null;
                    // El destino solo se toma si la propiedad es un valor simple
                    if (pi.getType() == SoapPrimitive.class)
                    {
                        auxNombreDestino = lineaSO.getProperty("NameB").toString();
                    }
                    lineaAux.setNombreDestino(auxNombreDestino);
                    lineaAux.setOrdenLinea(j);
                    listaLineas.add(lineaAux);
                    j++;
                }
            }
            return listaLineas;
        }
        catch (IOException e) {
            throw new BusServiceException("Error en el servicio:"+ this.getClass().getName(), e);
        } catch (XmlPullParserException e) {
            // Parser errors add the XML line, column and detail to the message, which helps locate
            // a malformed response.
            throw new BusServiceException("Error en el servicio:"+ this.getClass().getName() + " info error:" + e.getMessage() + " XML PARSER -->> Número linea:"+e.getLineNumber()+" Número columna "+ e.getColumnNumber()+ " Detalle:"+ e.getDetail(), e);
        }
        catch (Exception e) {
            throw new BusServiceException("Error en el servicio:"+ this.getClass().getName() + " info error:" + e.getMessage(), e);
        }
    }

    /**
     * No query properties are sent beyond the credentials, so the null list makes callSoapService
     * skip its property loop.
     */
    public ArrayList<DBGrupo> getListGroup() throws BusServiceException {
        SoapObject resultObject;
        ArrayList<DBGrupo> listaGrupos = new ArrayList<DBGrupo>();

        try
        {
            SoapObject SO_response = callSoapService("GetGroups", NAMESPACE + "GetGroups",null);

            boolean bExito = tuvoExitoLaResponse(SO_response);

            if(bExito) {
                // Obtenemos la primera propiedad del objeto
                resultObject = (SoapObject) SO_response.getProperty(0);

                // Groups are read from index 2 like the other lists, but no order number is
                // assigned to them.
                for (int i = 2; i < resultObject.getPropertyCount(); i++) {
                    DBGrupo groupAux = new DBGrupo();
                    SoapObject grupoSO = (SoapObject) resultObject.getProperty(i);

                    groupAux.setId(grupoSO.getPropertyAsString("CodGrupo"));
                    groupAux.setNombreGrupo(grupoSO.getPropertyAsString("Descripcion"));
                    listaGrupos.add(groupAux);
                }
            }
            return listaGrupos;
        }
        catch (IOException e) {
            // This message includes the cause's text, unlike the IOException message in
            // getListLines.
            throw new BusServiceException("Error en el servicio:"+ this.getClass().getName() + " info error:" + e.getMessage(), e);
        } catch (XmlPullParserException e) {
            throw new BusServiceException("Error en el servicio:"+ this.getClass().getName() + " info error:" + e.getMessage() + " XML PARSER -->> Número linea:"+e.getLineNumber()+" Número columna "+ e.getColumnNumber()+ " Detalle:"+ e.getDetail(), e);
        }
        catch (Exception e) {
            throw new BusServiceException("Error en el servicio:"+ this.getClass().getName() + " info error:" + e.getMessage(), e);
        }
    }

}
