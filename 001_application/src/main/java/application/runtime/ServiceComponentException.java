/*
 * Checked failure raised by ServiceComponent lifecycle calls, carrying only a message.
 */
package application.runtime;

public class ServiceComponentException extends Exception {
    private static final long serialVersionUID = -3232508213501421232L;
        
    public ServiceComponentException(String msg){
        super(msg);
    }

}
