/*
 * Declares an empty public class with no fields or methods.
 */
package br.com.elrizo.sat.hardware;

public class hardware {
}
