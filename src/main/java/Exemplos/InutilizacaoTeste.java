/*
 * Declares an empty public class with no fields or methods.
 */
package Exemplos;

public class InutilizacaoTeste {

}
