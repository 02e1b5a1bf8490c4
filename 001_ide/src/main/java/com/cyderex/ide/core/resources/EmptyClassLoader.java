/*
 * Class loader whose loadClass(String) fails for every name, so no class is resolved through it.
 */
package com.cyderex.ide.core.resources;

class EmptyClassLoader extends ClassLoader {

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        throw new ClassNotFoundException(name);
    }

}
