/*
 * Declares an empty class; NFeInutilizacao uses the util package's SocketFactoryDinamico instead.
 */
package br.com.talvenex.controller;

public class SocketFactoryDinamico {

}
