package evvalio;

/**
 * 
 * Vault per l'accesso ad un certificato: qui solo il tipo che
 * encrypterutil.setVaultEncrypt conserva.
 *
 */
public class Vault {
}
