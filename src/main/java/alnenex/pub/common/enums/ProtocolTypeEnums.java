/*
 * Names the two web protocols, HTTP and HTTPS, as plain constants with no values.
 */
package alnenex.pub.common.enums;

public enum  ProtocolTypeEnums {
    HTTP,HTTPS
}
