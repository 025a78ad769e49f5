/*
 * Declares a class whose main method returns at once, doing nothing.
 */
package Exemplos;

public class ConsultaXmlTeste {

    public static void main(String[] args) {
    }

}
