package app.anonimo.models;

/**
 * Answer of an API call: one of BaseAPI's response codes and the body as text.
 */
public class Response {
    private String responseCode;
    private String responseData;

    public String getResponseCode() { return responseCode; }
    public void setResponseCode(String responseCode) { this.responseCode = responseCode; }

    public String getResponseData() { return responseData; }
    public void setResponseData(String responseData) { this.responseData = responseData; }
}
