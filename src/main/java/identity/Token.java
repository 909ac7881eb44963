package identity;

/**
 * The caller's identity, handed through every data call; the data layer reads nothing from it.
 */
public class Token {
}
