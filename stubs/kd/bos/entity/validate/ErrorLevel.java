// Stand-in of the kd.bos platform (not its code): level of a validation message.
package kd.bos.entity.validate;

public enum ErrorLevel {
    FatalError, Error, Warning
}
