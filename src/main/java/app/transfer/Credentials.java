/*
 * Holds an id and a secret that HttpClient sends as Basic authorization.
 */
package app.transfer;

public class Credentials {

    public String id;
    public String secret;

    public Credentials(String id, String secret) {
        this.id = id;
        this.secret = secret;
    }
}
