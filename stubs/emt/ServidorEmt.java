package emt;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the bus company's SOAP services, which these machines can't reach. It answers
 * GetGroups, GetListLines and GetRouteLines on /bus/servicebus.asmx and getArriveStop on
 * /geo/servicegeo.asmx from the data in datos.json, listening on 127.0.0.1 only.
 * Start: java emt.ServidorEmt PORT [DATA_FILE]
 */
public class ServidorEmt {

    static final String DATOS = "stubs/emt/datos.json";
    private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    private static final String NAMESPACE = "http://tempuri.org/";

    static class Datos {
        double velocidad;
        List<Grupo> grupos;
        List<Linea> lineas;
    }

    static class Grupo {
        String codigo;
        String descripcion;
    }

    static class Linea {
        int id;
        String grupo;
        String label;
        String nameA;
        String nameB;
        List<Parada> sentido1;
        List<Parada> sentido2;
        List<Autobus> autobuses;
    }

    static class Parada {
        int nodo;
        String nombre;
        long distancia;
    }

    static class Autobus {
        int sentido;
        long distancia;
    }

    private final HttpServer servidor;
    private final Datos datos;

    public ServidorEmt(int puerto, Path ficheroDatos) throws IOException {
        try (Reader lector = Files.newBufferedReader(ficheroDatos, StandardCharsets.UTF_8)) {
            datos = new Gson().fromJson(lector, Datos.class);
        }
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.createContext("/bus/servicebus.asmx", this::atender);
        servidor.createContext("/geo/servicegeo.asmx", this::atender);
        servidor.start();
    }

    public int getPuerto() {
        return servidor.getAddress().getPort();
    }

    public void parar() {
        servidor.stop(0);
    }

    private void atender(HttpExchange intercambio) throws IOException {
        int estado = 200;
        String cuerpo;
        try (InputStream entrada = intercambio.getRequestBody()) {
            DocumentBuilderFactory factoria = DocumentBuilderFactory.newInstance();
            factoria.setNamespaceAware(true);
            Element sobre = factoria.newDocumentBuilder().parse(entrada).getDocumentElement();
            // The Body is the envelope's last part (a Header may come before it).
            List<Element> partes = hijos(sobre);
            Element peticion = hijos(partes.get(partes.size() - 1)).get(0);
            Map<String, String> parametros = new HashMap<String, String>();
            for (Element parametro : hijos(peticion)) {
                parametros.put(parametro.getLocalName(), parametro.getTextContent());
            }
            String metodo = peticion.getLocalName();
            String ruta = intercambio.getRequestURI().getPath();
            cuerpo = "<" + metodo + "Response xmlns=\"" + NAMESPACE + "\"><" + metodo + "Result>"
                    + responder(ruta, metodo, parametros) + "</" + metodo + "Result></" + metodo + "Response>";
        } catch (Exception e) {
            estado = 500;
            cuerpo = "<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code><soap:Reason>"
                    + "<soap:Text xml:lang=\"es\">" + escapar(String.valueOf(e.getMessage()))
                    + "</soap:Text></soap:Reason></soap:Fault>";
        }
        byte[] respuesta = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP12
                + "\"><soap:Body>" + cuerpo + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        intercambio.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        intercambio.sendResponseHeaders(estado, respuesta.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(respuesta);
        }
    }

    private String responder(String ruta, String metodo, Map<String, String> parametros) {
        StringBuilder xml = new StringBuilder();
        if (ruta.startsWith("/bus/") && metodo.equals("GetGroups")) {
            cabecera(xml, "0", "OK");
            for (Grupo grupo : datos.grupos) {
                xml.append("<Group>");
                elemento(xml, "CodGrupo", grupo.codigo);
                elemento(xml, "Descripcion", grupo.descripcion);
                xml.append("</Group>");
            }
        } else if (ruta.startsWith("/bus/") && metodo.equals("GetListLines")) {
            cabecera(xml, "0", "OK");
            for (Linea linea : datos.lineas) {
                // NameB is the record's child at index 6, an empty element when the line has none.
                xml.append("<Line>");
                elemento(xml, "GroupNumber", linea.grupo);
                elemento(xml, "DateFirst", parametros.get("SelectDate"));
                elemento(xml, "DateEnd", parametros.get("SelectDate"));
                elemento(xml, "Line", String.valueOf(linea.id));
                elemento(xml, "Label", linea.label);
                elemento(xml, "NameA", linea.nameA);
                elemento(xml, "NameB", linea.nameB);
                xml.append("</Line>");
            }
        } else if (ruta.startsWith("/bus/") && metodo.equals("GetRouteLines")) {
            Linea linea = buscarLinea(parametros.get("Lines"));
            if (linea == null) {
                cabecera(xml, "1", "Linea desconocida: " + parametros.get("Lines"));
            } else {
                cabecera(xml, "0", "OK");
                paradasSentido(xml, linea, linea.sentido1, 10);
                paradasSentido(xml, linea, linea.sentido2, 20);
            }
        } else if (ruta.startsWith("/geo/") && metodo.equals("getArriveStop")) {
            xml.append("<Arrives>");
            for (String[] llegada : llegadas(Integer.parseInt(parametros.get("idStop").trim()))) {
                xml.append("<Arrive>");
                elemento(xml, "IdStop", llegada[0]);
                elemento(xml, "idLine", llegada[1]);
                elemento(xml, "TimeLeftBus", llegada[2]);
                elemento(xml, "DistanceBus", llegada[3]);
                xml.append("</Arrive>");
            }
            xml.append("</Arrives>");
            return xml.toString();
        } else {
            throw new IllegalArgumentException("Metodo desconocido en " + ruta + ": " + metodo);
        }
        return "<Data>" + xml + "</Data>";
    }

    private Linea buscarLinea(String id) {
        for (Linea linea : datos.lineas) {
            if (String.valueOf(linea.id).equals(id == null ? null : id.trim())) {
                return linea;
            }
        }
        return null;
    }

    /** Stop records of one direction: codes 10/20, and 19/29 for its last stop. */
    private void paradasSentido(StringBuilder xml, Linea linea, List<Parada> paradas, int codigo) {
        for (int i = 0; i < paradas.size(); i++) {
            Parada parada = paradas.get(i);
            xml.append("<Stop>");
            elemento(xml, "Line", String.valueOf(linea.id));
            elemento(xml, "Node", String.valueOf(parada.nodo));
            elemento(xml, "Name", parada.nombre);
            elemento(xml, "SecDetail", String.valueOf(i == paradas.size() - 1 ? codigo + 9 : codigo));
            elemento(xml, "Distance", String.valueOf(parada.distancia));
            xml.append("</Stop>");
        }
    }

    /**
     * Every bus of every line that serves the stop and has not passed it yet, in its direction:
     * the distance along the route to the stop, and the time at the data's speed, soonest first.
     */
    private List<String[]> llegadas(int nodo) {
        List<String[]> llegadas = new ArrayList<String[]>();
        for (Linea linea : datos.lineas) {
            for (int sentido = 1; sentido <= 2; sentido++) {
                for (Parada parada : sentido == 1 ? linea.sentido1 : linea.sentido2) {
                    if (parada.nodo != nodo) {
                        continue;
                    }
                    for (Autobus autobus : linea.autobuses) {
                        long distancia = parada.distancia - autobus.distancia;
                        if (autobus.sentido == sentido && distancia >= 0) {
                            llegadas.add(new String[] {String.valueOf(nodo), linea.label,
                                    String.valueOf(Math.round(distancia / datos.velocidad)), String.valueOf(distancia)});
                        }
                    }
                }
            }
        }
        llegadas.sort(Comparator.comparingLong(llegada -> Long.parseLong(llegada[2])));
        return llegadas;
    }

    private static void cabecera(StringBuilder xml, String resultado, String descripcion) {
        elemento(xml, "RESULTADO", resultado);
        elemento(xml, "DESCRIPCION", descripcion);
    }

    private static void elemento(StringBuilder xml, String nombre, String valor) {
        if (valor == null || valor.isEmpty()) {
            xml.append('<').append(nombre).append("/>");
        } else {
            xml.append('<').append(nombre).append('>').append(escapar(valor)).append("</").append(nombre).append('>');
        }
    }

    private static List<Element> hijos(Element elemento) {
        List<Element> hijos = new ArrayList<Element>();
        for (Node nodo = elemento.getFirstChild(); nodo != null; nodo = nodo.getNextSibling()) {
            if (nodo instanceof Element) {
                hijos.add((Element) nodo);
            }
        }
        return hijos;
    }

    private static String escapar(String texto) {
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws IOException {
        ServidorEmt servidor = new ServidorEmt(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : DATOS));
        System.out.println("Servicios EMT de prueba en http://127.0.0.1:" + servidor.getPuerto());
    }
}
