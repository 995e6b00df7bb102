/*
 * Lombok generates the getters, setters, equality, both constructors and a builder whose setters
 * are prefixed "set"; data defaults to null.
 */
package com.prileren.BluetoothleTransfer;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder(builderClassName = "ClientUserDataBuilder", setterPrefix = "set")
@Data
@NoArgsConstructor
@AllArgsConstructor
class ClientUserData {
    String address;
    byte[] source;
    long time;

    int type;

    @Builder.Default
    Object data = null;
    int msgType;
}
