/*
 * Supplies one fixed Key, given at construction, from every getKey call; null is returned as is.
 */
package com.brasavo.framework.communication.udp;

import com.brasavo.framework.communication.SymmetricKeyGetter;

import java.security.Key;

public class UDPKeyGetter implements SymmetricKeyGetter{
    
    private Key key;
    
    public UDPKeyGetter(Key key){
        this.key=key;
    }
    
    @Override
    public Key getKey(){
        return key;
    }
}
