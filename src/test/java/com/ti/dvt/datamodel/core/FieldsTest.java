/*
 * Checks the unsigned range and the invalid state of the numeric field types.
 */
package com.ti.dvt.datamodel.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules of the field types that every record is built from.
 */
public class FieldsTest
{
	@Test
	public void uIntegerHoldsThirtyTwoBitsAndComparesUnsigned()
	{
		UInteger max = new UInteger(0xFFFFFFFFL);
		assertEquals(0xFFFFFFFFL, max.longValue());
		assertEquals("4294967295", max.toString());
		// Only the low 32 bits are kept, so 0x100000001 becomes 1.
		assertEquals(1L, new UInteger(0x100000001L).longValue());
		// As a signed int, max would be -1; an unsigned compare puts it above 1.
		assertTrue(max.compareTo(new UInteger(1)) > 0);
	}

	@Test
	public void aNumericIsInvalidUntilSetAndAfterSetUninitialized()
	{
		ULong value = new ULong();
		assertFalse(value.isValidNumber());
		assertEquals("", value.toString());
		value.setLong(-1);
		assertTrue(value.isValidNumber());
		// -1 read as unsigned 64 bits is 2^64 - 1.
		assertEquals("18446744073709551615", value.toString());
		value.setUninitialized();
		assertFalse(value.isValidNumber());
		assertEquals("", value.toString());
		// A fresh field of any numeric type is invalid and prints as empty.
		assertEquals("", new FloatingPoint().toString());
	}
}
