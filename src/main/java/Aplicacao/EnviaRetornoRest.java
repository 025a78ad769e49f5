package Aplicacao;

/**
 * Retorno ao servidor REST; os envios ficam em NFeResource e TempResource.
 */
public class EnviaRetornoRest {

}
