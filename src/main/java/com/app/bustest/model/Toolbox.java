/*
 * Static helpers that turn a bus arrival time in seconds and a distance into short display
 * strings, plus the current date in a caller-given pattern.
 */
package com.app.bustest.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Toolbox {

    private static long getMinutesFromSeconds(long segundos ){

        long minutos;
        // Integer division drops the remainder, so 125 seconds gives 2 minutes. The exact value
        // 999999 is instead reported as 20 minutes.
        if(segundos != 999999)
            minutos= segundos/60;
        else
            minutos= 20;

        return minutos;
    }

    public static String formatearMinutos(long segundos) {

        long minutos= getMinutesFromSeconds(segundos);

        return String.valueOf(minutos) + "min.";
    }


    public static String formatearDistancia(long distancia, long segundos) {
        String formato;
        long minutos= getMinutesFromSeconds(segundos);

        // Minutes decide first: under 60 seconds gives "Prox. Parada" whatever the distance.
        // Otherwise distance 350 with 200 seconds gives "350m.", and distance 80 with 300 seconds
        // gives "--".
        if (distancia > 100 && minutos > 0) {
            formato = String.valueOf(distancia) + "m.";
        } else {

            if (minutos == 0)
                formato = "Prox. Parada";
            else
                formato = "--";
        }


        return formato;
    }

    public static String getDateNow(String format){
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between threads.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date());
    }

}
