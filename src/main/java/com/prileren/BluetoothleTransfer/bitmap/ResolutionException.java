/*
 * Unchecked error the converters throw when a bitmap has the wrong dimensions.
 */
package com.prileren.BluetoothleTransfer.bitmap;

import app.exception.TemplateException;

public class ResolutionException extends TemplateException {
    public ResolutionException(String message) {
        super(message);
    }
}
