package com.valvonia.cascaron;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/**
 * Reemplazo de Set.of() para crear un conjunto inmutable de un solo elemento.
 */
public final class SetBackport {
    /**
     * Null throws NullPointerException; the returned set rejects any change.
     */
    public static Set singletonSet(Object e) {
        return Collections.singleton(Objects.requireNonNull(e));
    }
}
