/*
 * Declares storage for one token string that is set and read back.
 */
package app.activation;

public interface SecureTokenStore
{
    public void setToken(String token);
    public String getToken();
}
