package com.ralsalor.oauth.tai;

import com.ralsalor.oauth.tai.util.URLMatcher;

import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A security constraint: the secured URL patterns, the HTTP methods it applies
 * to and the scopes a request must hold.
 */
public class SecurityConstraint {

  protected static String                   SECURITYCONSTRAINT_CLASS_NAME          = SecurityConstraint.class.getName();
  protected Logger                             logger                 = Logger.getLogger(SECURITYCONSTRAINT_CLASS_NAME);
  private ArrayList<String>                 securedURLList         = new ArrayList<String>();
  private ArrayList<String>                 scopes;
  private ArrayList<String>                 httpMethods            = new ArrayList<String>();
  
  private final static ArrayList<String>    ALL_HTTP_METHODS       = new ArrayList<String>();
  static {
    ALL_HTTP_METHODS.add("DELETE");
    ALL_HTTP_METHODS.add("GET");
    ALL_HTTP_METHODS.add("POST");
    ALL_HTTP_METHODS.add("PUT");
    ALL_HTTP_METHODS.add("HEAD");
    ALL_HTTP_METHODS.add("OPTIONS");
    ALL_HTTP_METHODS.add("TRACE");
    ALL_HTTP_METHODS.add("CONNECT");    
  }
  
  /**
   * Every argument is a whitespace-separated list. Null or blank securedURLs or scope give an
   * empty list.
   */
  public SecurityConstraint(String securedURLs, String httpMethods, String scope) {
    String method = "SecurityConstraint";
    
    securedURLList.addAll(convertToArray(securedURLs));
    
    // Null, blank, or "all" in any case, with or without surrounding spaces, selects all eight
    // methods listed above.
    if (httpMethods == null || httpMethods.trim().isEmpty() || "all".equals(httpMethods.trim().toLowerCase())) {
      this.httpMethods.addAll(ALL_HTTP_METHODS);
    } else {
      ArrayList<String> convertedHttpMethods = convertToArray(httpMethods, false);
      for (String thisHttpMethod : convertedHttpMethods) {
        // Names are stored in upper case, so "get post" is stored as GET and POST. Unknown names
        // are logged and dropped; if all of them are dropped, the list stays empty and
        // requestMatch never returns true.
        if (ALL_HTTP_METHODS.contains(thisHttpMethod.toUpperCase())) {
          this.httpMethods.add(thisHttpMethod.toUpperCase());
        } else {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.logp(Level.SEVERE, SECURITYCONSTRAINT_CLASS_NAME, method, 
              "This http method is ignored as it is not supported: "+thisHttpMethod);
          }
        }
      }
    }
    
    scopes = convertToArray(scope);
  }
  
  private ArrayList<String> convertToArray(String value) {
    return convertToArray(value, false);
  }
  
  /**
   * Runs of whitespace characters (spaces, tabs, newlines) collapse to one space before the split.
   * For example, "  a \t b " gives ["a", "b"].
   */
  private ArrayList<String> convertToArray(String value, boolean isUpperCase) {
    ArrayList<String> valueList = new ArrayList<String>();
    if (value == null || value.trim().isEmpty()) { 
      return valueList; 
    }

    String[] vlist = value.trim ().replaceAll ("\\s+", " ").split (" ");
    for (String v : vlist) {
      valueList.add(isUpperCase ? v.trim().toUpperCase() : v.trim ());
    }

    return valueList;
  }
  
  /**
   * check whether a request target is protected by current security constraint
   * and granted by the given scopes: 1. request path is matched by securedURL
   * 2. request method is supported by this security constraint 3. the given
   * scopes contain all required scopes
   * 
   * @param reqPath : request path
   * @param reqMethod : request http method
   */
  public boolean fullMatch(String reqPath, String reqMethod, String accessToken_scope) throws Exception {
    return (requestMatch(reqPath, reqMethod) && scopeMatch(accessToken_scope));
  }

  public boolean scopeMatch(String accessToken_scope) {
    ArrayList<String> reqScope = convertToArray(accessToken_scope);
    // An empty required-scope list matches any token, including one with no scopes. Duplicate and
    // extra token scopes are ignored.
    return reqScope.containsAll(scopes);
  }

  public boolean scopeMatch(Set<String> reqScope) {
    return reqScope.containsAll(scopes);
  }

  /**
   * check whether this scope is required by current security constraint or not
   */
  public boolean containScope(String scope) {
    return scopes.contains(scope);
  }
  
  /**
   * Both the URL patterns and the method must match. The method comparison is case-sensitive
   * against the upper-case names stored here.
   */
  public boolean requestMatch(String requestPath, String requestMethod) throws Exception {
    boolean isURLMatched = URLMatcher.match(securedURLList, requestPath);
    if (!isURLMatched)
      return false;
    boolean isHttpMethodSupported = httpMethods.contains(requestMethod);
    if (!isHttpMethodSupported)
      return false;
    return true;
  }

  public ArrayList<String> getScopes() {
    return scopes;
  }

  /**
   * response = scopes[0] + separator + scopes[1] ...
   */
  public String getScopesToString(String separator) {
    // With ["a", "b", "c"] and "," the result is "a,b,c". An empty list gives "".
    if (scopes.isEmpty()) {
      return "";
    } else {
      StringBuilder response = new StringBuilder();
      for (int i = 0 ; i <= scopes.size()-1 ; i++) {
        response.append(scopes.get(i));
        if (i <= scopes.size()-2) {
          response.append(separator);
        }
      }
      return response.toString();
    }
  }
}
