/*
 * Converts dates between compact numeric longs (yyMMdd or yyMMddHHmmss, year taken as 20yy),
 * java.util.Date and formatted strings, and does day, second and month arithmetic through
 * Calendar. Most conversions go through longToDate and dataToLong, which somarDias, somarSegundos,
 * mudarMes and nfeToLong chain together. The tipoData value chooses the output pattern. Each call
 * creates its own Calendar and SimpleDateFormat, so the methods share no state.
 */
package br.com.talvenex.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataUtil {

    /**
     * Chooses the pattern a conversion produces; each method handles only some of the constants
     * and sends the rest to its default branch.
     */
    public enum tipoData {

        dataHora,
        data4Ano,
        data2Ano, 
        dataHoraComp, 
        dataHoraNf,
        dataHoraAgenda,
        dataIss,
    }

    /**
     * Expects the long's digits to read yyMMdd or yyMMddHHmmss; for example, 180518173415 with
     * data4Ano gives "18/05/2018" and with dataHoraComp gives "18/05/2018 17:34:15". Null and 0
     * give "", and any parse or format exception is swallowed, so the result is also "".
     */
    public static String longToStringFormatada(Long dataHora, tipoData formato) {
        String hora = "";
        try {
            if (dataHora == null) {
                dataHora = 0L;
            }
            String dataHoraS = Long.toString(dataHora);// Dada em formato long
            if (dataHoraS == null || dataHoraS.equals("") || dataHoraS.equals("0")) {// Se nao esta preenchida retorna vazio
                return "";
            }
            int Ano = Integer.parseInt(dataHoraS.substring(0, 2));
            int Mes = Integer.parseInt(dataHoraS.substring(2, 4));
            int Dia = Integer.parseInt(dataHoraS.substring(4, 6));
            int Hor = 0;
            int Min = 0;
            int Seg = 0;
            // Any length above six digits is read as carrying time; with six digits the time stays
            // 00:00:00.
            if (dataHoraS.length() > 6) {
                Hor = Integer.parseInt(dataHoraS.substring(6, 8));
                Min = Integer.parseInt(dataHoraS.substring(8, 10));
                Seg = Integer.parseInt(dataHoraS.substring(10, 12));
            }
            if (Ano < 2000) {
                Ano = Ano + 2000;
            }
            Calendar c = Calendar.getInstance();
            // Calendar months are zero-based, hence Mes - 1.
            c.set(Ano, (Mes - 1), Dia, Hor, Min, Seg);
            SimpleDateFormat formatD;
            switch (formato) {// Estipular o formato da data a ser retornado
                case data2Ano:
                    formatD = new SimpleDateFormat("dd/MM/yy");
                    break;
                case data4Ano:
                    formatD = new SimpleDateFormat("dd/MM/yyyy");
                    break;
                case dataHoraComp:
                    formatD = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    break;
                case dataHoraNf:
                    // XXX prints the default time zone's offset, such as -03:00.
                    formatD = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
                    break;
                case dataIss:
                    formatD = new SimpleDateFormat("yyyy-MM-dd");
                    break;
                case dataHoraAgenda:
                    formatD = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    break;
                default:
                    formatD = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    break;
            }
            hora = formatD.format(c.getTime());// Retornar essa data formatada
        } catch (Exception e) {
            // Falha na conversao
        }
        return hora;// retorno de data
    }

    /**
     * Same digit layout as longToStringFormatada, but it returns a Date and returns null for 0.
     */
    public static Date longToDate(Long dataHora) {
        String dataHoraS = Long.toString(dataHora);// Dado em formato long
        if (dataHoraS == null || dataHoraS.equals("") || dataHoraS.equals("0")) {// Se nao esta preenchida retorna vazio
            return null;
        }
        int Ano = Integer.parseInt(dataHoraS.substring(0, 2));
        int Mes = Integer.parseInt(dataHoraS.substring(2, 4));
        int Dia = Integer.parseInt(dataHoraS.substring(4, 6));
        int Hor = 0;
        int Min = 0;
        int Seg = 0;
        // Time is read only when there are exactly 12 digits; any other length keeps midnight.
        if (dataHoraS.length() == 12) {
            Hor = Integer.parseInt(dataHoraS.substring(6, 8));
            Min = Integer.parseInt(dataHoraS.substring(8, 10));
            Seg = Integer.parseInt(dataHoraS.substring(10, 12));
        }
        if (Ano < 2000) {
            Ano = Ano + 2000;
        }
        Calendar c = Calendar.getInstance();
        c.set(Ano, (Mes - 1), Dia, Hor, Min, Seg);
        return c.getTime();
    }

    /**
     * Counts one-day steps from the start until the cursor is no longer before the end, so a
     * partial day counts as a whole one: 10:00 on one day to 09:00 two days later gives 2. An end
     * at or before the start gives 0.
     */
    public static long contarDias(Date dataInicial, Date dataFinal) {
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();

        startDate.setTime(dataInicial);
        endDate.setTime(dataFinal);

        Calendar date = (Calendar) startDate.clone();
        long daysBetween = 0L;
        while (date.before(endDate)) {
            date.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween++;
        }
        return daysBetween;
    }

    public static Date datahoraAtual() {
        return new Date(System.currentTimeMillis());
    }

    /**
     * data2Ano and data4Ano both give six digits (yyMMdd), and every other type gives twelve
     * (yyMMddHHmmss). Any exception, including from a null argument, makes it return 0.
     */
    public static Long dataToLong(Date data, tipoData formato) {
        Long Retorno = 0L;
        try {
            SimpleDateFormat formatData;
            switch (formato) {
                case data2Ano:
                    formatData = new SimpleDateFormat("yyMMdd");
                    break;
                case data4Ano:
                    formatData = new SimpleDateFormat("yyMMdd");
                    break;
                default:
                    formatData = new SimpleDateFormat("yyMMddHHmmss");
                    break;
            }
            String dataFim = formatData.format(data);
            Retorno = Long.parseLong(dataFim);

        } catch (Exception e) {
        }
        return Retorno;
    }

    /**
     * Day comes first here: data4Ano turns 18/05/2018 into 18052018. A day below 10 loses its
     * leading zero in the Long.
     */
    public static Long dataBoleto(Date data, tipoData formato) {

        SimpleDateFormat formatData;
        switch (formato) {
            case data2Ano:
                formatData = new SimpleDateFormat("ddMMyy");
                break;
            case data4Ano:
                formatData = new SimpleDateFormat("ddMMyyyy");
                break;
            default:
                formatData = new SimpleDateFormat("yyMMddHHmmss");
                break;
        }
        String dataFim = formatData.format(data);
        return Long.parseLong(dataFim);

    }

    /**
     * Calendar rolls over months and years, so 180531 plus 1 day gives 1 June 2018 at 00:00:00.
     */
    public static Date somarDias(Long dataInicial, int dias) {
        Calendar startDate = Calendar.getInstance();
        startDate.setTime(longToDate(dataInicial));
        startDate.add(Calendar.DAY_OF_MONTH, dias);
        return startDate.getTime();
    }
    
    public static Date somarSegundos(Long dataInicial, int segundos) {
        Calendar startDate = Calendar.getInstance();
        startDate.setTime(longToDate(dataInicial));
        startDate.add(Calendar.SECOND, segundos);
        return startDate.getTime();
    }
    
     /**
      * Reads the first six digits as yyMMdd and shifts the month by nMes. The lenient Calendar
      * carries overflow: 181115 with nMes 3 gives 15 Feb 2019, and 180131 with nMes 1 becomes 3
      * Mar 2018. The time is 00:00:01, and tipo picks the output width through dataToLong.
      */
     public static Long mudarMes(Long data, int nMes, tipoData tipo) {
        String dataS = data.toString();
        int ano = Integer.parseInt(dataS.substring(0, 2));
        int mes = Integer.parseInt(dataS.substring(2, 4));
        int dia = Integer.parseInt(dataS.substring(4, 6));
        Calendar c = Calendar.getInstance();
        c.set(ano + 2000, mes + nMes - 1, dia, 0, 0, 1);
        Date vencimento = c.getTime();
        Long venc = dataToLong(vencimento, tipo);

        return venc;
    }
     /**
      * Sets day 1 of the current month shifted by i, keeping the current time of day, because
      * set(year, month, day) leaves the hour fields as they are. The deprecated getYear is offset
      * from 1900 and getMonth is zero-based.
      */
     public static Date alterarMes(int i) {
        Date d = datahoraAtual();
        System.out.println("**********************");
        System.out.println("Data Hora Atual: " + d);
        Calendar c = Calendar.getInstance();
        c.set((d.getYear() + 1900), ((d.getMonth() + i)), 1);
        System.out.println("Calendar: " + c.getTime());
        d = c.getTime();
        System.out.println("Data x: " + d);
        return d;
    }
     
    /**
     * mes is 1-based and the year comes from data. The first day of that month is parsed,
     * getActualMaximum finds its last day, and the result is midnight of that day: mes 2 in 2024
     * gives 29/02/2024.
     */
    public static Date ultimoDiaMes(int mes, Date data) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(data);
        int dia = 1;
        int m = mes;
        // Ano da data informada
        int ano = cal.get(Calendar.YEAR);
        Date dataNova = null;
        try {
            dataNova = new SimpleDateFormat("dd/MM/yyyy").parse(dia + "/" + m + "/" + ano);
        } catch (ParseException ex) {
            Logger.getLogger(DataUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        cal.setTime(dataNova);
        dia = cal.getActualMaximum(Calendar.DATE);

        System.out.println(dia + "/" + m + "/" + ano);

        try {
            Date d = new SimpleDateFormat("dd/MM/yyyy").parse(dia + "/" + m + "/" + ano);
            return d;
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }

    }

    public static Long nfeToLong(String data, tipoData tipo) {//2018-05-18T17:34:15-03:00
        // Only strings longer than 19 characters that contain a T are converted; any other string
        // gives null.
        if (data.contains("T") && data.length() > 19) {
            data = data.replace("T", "");
            data = data.replace(":", "");
            data = data.replace("-", "");
            // 2016-05-18T17:34:15-03:00
            data = data.substring(2, 14);
            Date data2 = longToDate(Long.parseLong(data));
            Long retorno = dataToLong(data2, tipo);
            return retorno;
        }
        return null;
    }

     /**
      * Reorders the first six characters from ddMMyy to yyMMdd: "250518" becomes 180525.
      */
     public static Long dataRetornoRemessa(String dt) {
        String data = dt.substring(4, 6);
        data += "" + dt.substring(2, 4);
        data += "" + dt.substring(0, 2);
        return Long.valueOf(data);
    }

}
