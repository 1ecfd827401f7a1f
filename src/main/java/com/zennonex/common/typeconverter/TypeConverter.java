/*
 * Declares a generic conversion from any object to result type R.
 */
package com.zennonex.common.typeconverter;

public abstract interface TypeConverter<R>
{
	public abstract R convert(Object obj);
}
