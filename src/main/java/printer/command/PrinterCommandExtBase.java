/*
 * Adds nothing to the base; concrete builders extend this level.
 */
package printer.command;

public abstract class PrinterCommandExtBase extends PrinterCommandBase {
}
