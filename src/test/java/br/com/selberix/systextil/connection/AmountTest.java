/*
 * Checks Amount arithmetic: rounding half up to two decimals, the percentage and discount helpers,
 * null taken as zero, and comparison against equality.
 */
package br.com.selberix.systextil.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

public class AmountTest {

	@Test
	public void arredondaMeioParaCimaEmDuasCasas() {
		assertEquals("2.35", Amount.toAmount(2.345).toString());
		// The double 1.005 lies just below 1.005 in binary, so the expected 1.01 shows rounding
		// works from the decimal value rather than the exact binary one.
		assertEquals("1.01", Amount.toAmount(1.005).toString());
		assertEquals("-2.35", Amount.toAmount(new BigDecimal("-2.345")).toString());
		assertEquals("1.01", Amount.multiply(1.005, 1).toString());
		assertEquals("2.50", Amount.toAmount(1.5).add(2).sub(Amount.ONE).toString());
		assertEquals("1000.00", Amount.THOUSAND.toString());
		assertEquals(2, Amount.toInt(Amount.toAmount(2.99)));
		// intValue drops the fraction toward zero: -2.99 gives -2, not -3.
		assertEquals(-2, Amount.toAmount(-2.99).intValue());
		assertEquals(2.99, Amount.toDouble(Amount.toAmount(2.99)), 0);
	}

	@Test
	public void percentualEDesconto() {
		assertEquals(Amount.toAmount(0.33), Amount.perc(10, 3.333));
		// The discount is the base minus the percentage: 10 - 0.3333 = 9.6667, rounded to 9.67.
		// descDouble keeps 9.6667, and for 0.01 at 10% it gives 0.009, which desc rounds up to
		// 0.01.
		assertEquals(Amount.toAmount(9.67), Amount.desc(10, 3.333));
		assertEquals(9.6667, Amount.descDouble(10, 3.333), 0);
		assertEquals(0.009, Amount.descDouble(0.01, Amount.TEN), 0);
		assertEquals(Amount.toAmount(0.01), Amount.desc(0.01, Amount.TEN));
	}

	@Test
	public void nuloContaComoZero() {
		assertEquals(Amount.ZERO, Amount.multiply((Amount) null, 5));
		assertEquals(Amount.ZERO, Amount.perc((Amount) null, 10));
		assertEquals(Amount.TEN, Amount.desc(Amount.TEN, (Amount) null));
	}

	@Test
	public void comparaIgnorandoEscalaMasIgualdadeNao() {
		assertEquals(0, Amount.toAmount(1.5).compareTo(new BigDecimal("1.5")));
		assertTrue(Amount.ONE.compareTo(Amount.TWO) < 0);
		assertTrue(Amount.TWO.compareTo(1) > 0);
		assertEquals(Amount.toAmount(1.5), Amount.toAmount(new BigDecimal("1.500")));
		assertFalse(Amount.ONE.equals(BigDecimal.ONE));
	}
}
