/*
 * Lists the interfaces a message can be output to, including none and broadcast.
 */
package G5.BusinessLogic;

public enum OutputInterface {
    HMI,
    GSM,
    RADIO,
    NULL,
    BROADCAST
}
