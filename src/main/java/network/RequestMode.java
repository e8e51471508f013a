/*
 * Names the one request mode the code defines, HYBRID.
 */
package network;

public enum RequestMode {
    HYBRID
}
