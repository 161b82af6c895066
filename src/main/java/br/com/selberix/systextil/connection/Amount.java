/*
 * Immutable money-style amount backed by a BigDecimal held at two decimal places with half-up
 * rounding. Instances come from toAmount, which rescales, or from negate. The arithmetic methods
 * add, sub, perc, desc and multiply each return a fresh Amount built through toAmount. The static
 * perc, desc, descDouble and multiply helpers accept double, Amount or null Amount operands and
 * convert them to BigDecimal first, treating a null Amount as zero.
 */
package br.com.selberix.systextil.connection;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Time;

public class Amount extends Number implements Serializable, Comparable<Amount> {

	private final static long serialVersionUID = 1L;
	/**
	 * Scale and rounding mode shared by every rescale: 2.345 becomes 2.35 and -2.345 becomes
	 * -2.35, since half-up rounds ties away from zero.
	 */
	private final static int SC = 2;
	private final static int RM = BigDecimal.ROUND_HALF_UP;
	private final BigDecimal value;
	private final static BigDecimal CEM = BigDecimal.valueOf(100);

	/**
	 * Going through Double.toString turns 0.1 into the BigDecimal 0.1 rather than the long binary
	 * expansion of the double.
	 */
	private static BigDecimal convert(double dbl) {
		return new BigDecimal(Double.toString(dbl));
	}
	
	private static BigDecimal convert(int integer) {
		return new BigDecimal(Integer.toString(integer));
	}
	
	// NÃO USE. Utilize toAmount
	private Amount(BigDecimal bigDecimal) {
		// Stores the value without rescaling, so callers such as toAmount and negate must hand it
		// an already scaled value.
		this.value = bigDecimal;
	}
	
	private Amount(int integer) {
		this(convert(integer));
	}

	// ALTERACOES SOBRE ESTA INSTANCIA
	private Amount add(BigDecimal bigDecimal) {
		// Builds a new Amount through toAmount; the final value field of this instance is never
		// changed.
		return toAmount(value.add(bigDecimal));
	}
	
	public Amount add(Amount augend) {
		return add(augend.value);
	}
	
	public Amount add(int augend) {
		return add(convert(augend));
	}
	
	private Amount sub(BigDecimal bigDecimal) {
		return toAmount(value.subtract(bigDecimal));
	}
	
	public Amount sub(Amount subtrahend) {
		return sub(subtrahend.value);
	}
	
	public Amount sub(int subtrahend) {
		return sub(convert(subtrahend));
	}
		
	// CONVERSORES ALTERAM VALOR AO SEREM UTILIZADOS
	public BigDecimal toBigDecimal() {
		// Rescaling leaves values already at scale 2 as they are, so each Number conversion below
		// reads the same two-decimal value.
		return value.setScale(SC, RM);
	}
	
	public int intValue() {
		// BigDecimal.intValue drops the fraction, so 7.99 gives 7 and -7.99 gives -7.
		return toBigDecimal().intValue();
	}
	
	public double doubleValue() {
		return toBigDecimal().doubleValue();
	}
	
	public long longValue() {
		return toBigDecimal().longValue();
	}
	
	public float floatValue() {
		return toBigDecimal().floatValue();
	}
	
	public double val() {
		return doubleValue();
	}
	
	// CONVERSORES
	public static double toDouble(BigDecimal bigDecimal) {
		return bigDecimal.doubleValue();
	}
	
	public static double toDouble(Amount amount) {
		return amount.doubleValue();
	}
	
	public static double toDouble(int integer) {
		return integer;
	}
	
	public static double toDouble(double dbl) {
		return dbl;
	}
	
	public static int toInt(BigDecimal bigDecimal) {
		return bigDecimal.intValue();
	}
	
	public static int toInt(Amount amount) {
		// The cast truncates toward zero, so -2.50 gives -2.
		return (int) amount.doubleValue();
	}
	
	public static int toInt(int integer) {
		return integer;
	}
	
	public static int toInt(double dbl) {
		return (int) dbl;
	}
	
	
	/**
	 * @param time Deve ser um objeto do tipo java.sql.Time.
	 * @return O total em minutos do Time.
	 */
	public static int toInt(Time time) {
		// Integer division of milliseconds by 60,000 truncates, so 5,430,000 ms gives 90 and
		// 59,999 ms gives 0.
		return (int) (time.getTime() / (60 * 1000));
	}
	
	public static Amount toAmount(BigDecimal bigDecimal) {
		return new Amount(bigDecimal.setScale(SC, RM));
	}
	
	public static Amount toAmount(Amount amount) {
		return toAmount(amount.value);
	}

	public static Amount toAmount(int integer) {
		return toAmount(convert(integer));
	}
	
	public static Amount toAmount(double dbl) {
		return toAmount(convert(dbl));
	}
	
	// COMPARATIVOS
	
	public int compareTo(BigDecimal bigDecimal) {
		// Numeric comparison that ignores scale, so 1.0 and 1.00 compare as equal here even though
		// equals would tell them apart.
		return value.compareTo(bigDecimal);
	}
	
	@Override
	public int compareTo(Amount val) {
		return value.compareTo(val.value);
	}
	
	public int compareTo(int val) {
		return value.compareTo(convert(val));
	}
	
	public int signum() {
		return value.signum();
	}
	
	public Amount negate() {
		// Negating keeps the scale, so a value from toAmount stays at two decimals without another
		// rescale.
		return new Amount(value.negate());
	}

	// PERCENTAGENS SEM TRANSFORMAR VALORES
	private static BigDecimal perc(BigDecimal total, BigDecimal porcentagem) {
		// total times percentage over 100, rounded to two decimals: perc(200, 15) gives 3000 / 100
		// = 30.00.
		return total.multiply(porcentagem).divide(CEM, SC, RM);
	}
	
	private static BigDecimal desc(BigDecimal total, BigDecimal porcentagem) {
		// Subtracts the rounded percentage: for 19.99 and 10, perc gives 1.999 rounded to 2.00, so
		// the result is 17.99.
		return total.subtract(perc(total, porcentagem));
	}
	
	private static double descDouble(BigDecimal total, BigDecimal porcentagem) {
		// Divides by 100 without a scale, which always terminates, so nothing is rounded: 19.99
		// and 10 give 19.99 - 1.999 = 17.991.
		return total.subtract(total.multiply(porcentagem).divide(CEM)).doubleValue();
	}

	// MULTIPLICA UMA PORCENTAGEM POR UM TOTAL.
	public static Amount perc(double total, 	double porcentagem) {
		return	toAmount(perc(BigDecimal.valueOf(total), BigDecimal.valueOf(porcentagem)));
	}
	// SUBTRAI UMA PORCENTAGEM DE UM TOTAL
	public static Amount desc(double total, 	double porcentagem) {
		return	toAmount(desc(BigDecimal.valueOf(total), BigDecimal.valueOf(porcentagem)));
	}
	// SUBTRAI UMA PORCENTAGEM DE UM TOTAL COM CALCULOS DOUBLE. Evita truncamento do R$ 0,00.
	public static double descDouble(double total, 	double porcentagem) {
		return	descDouble(BigDecimal.valueOf(total), BigDecimal.valueOf(porcentagem));
	}
	public static Amount perc(double total, Amount porcentagem) {
		return	toAmount(perc(BigDecimal.valueOf(total), notNull(porcentagem)));
	}
	public static Amount perc(Amount total, double porcentagem) {
		return toAmount(perc(notNull(total), BigDecimal.valueOf(porcentagem)));
	}
	public static Amount perc(Amount total, Amount porcentagem) {
		return toAmount(perc(notNull(total), notNull(porcentagem)));
	}
	public static Amount desc(double total, Amount porcentagem) {
		return toAmount(desc(BigDecimal.valueOf(total), notNull(porcentagem)));
	}
	public static Amount desc(Amount total, double porcentagem) {
		return toAmount(desc(notNull(total), BigDecimal.valueOf(porcentagem)));
	}
	public static Amount desc(Amount total, Amount porcentagem) {
		return toAmount(desc(notNull(total), notNull(porcentagem)));
	}
	public static double descDouble(double total, Amount porcentagem) {
		return descDouble(BigDecimal.valueOf(total), notNull(porcentagem));
	}	
	public static double descDouble(Amount total, double porcentagem) {
		return descDouble(notNull(total), BigDecimal.valueOf(porcentagem));
	}
	public static double descDouble(Amount total, Amount porcentagem) {
		return descDouble(notNull(total), notNull(porcentagem));
	}
	public static Amount multiply(BigDecimal val1, BigDecimal val2) {
		return toAmount(val1.multiply(val2));
	}
	public static Amount multiply(double val1, double val2) {
		return multiply(BigDecimal.valueOf(val1), BigDecimal.valueOf(val2));
	}
	public static Amount multiply(Amount val1, Amount val2) {
		return multiply(notNull(val1), notNull(val2));
	}
	public static Amount multiply(double val1, Amount val2) {
		return multiply(BigDecimal.valueOf(val1), notNull(val2));
	}
	public static Amount multiply(Amount val1, double val2) {
		return multiply(notNull(val1), BigDecimal.valueOf(val2));
	}
	private static BigDecimal notNull(Amount val) {
		// A null Amount counts as 0.00, so multiply(null, 5.0) yields 0.00 instead of throwing.
		return val == null ? BigDecimal.ZERO : val.toBigDecimal();
	}

	// OUTROS	
	public int hashCode() {
		return value.hashCode();
	}
	
	public boolean equals(Object obj) {
		// BigDecimal.equals also compares scale, so equality here lines up with compareTo only
		// while both values sit at scale 2.
		return obj instanceof Amount && value.equals(((Amount) obj).value);
	}
	
	public String toString() {
		return value.toPlainString();
	}
	
	// CONSTANTES
	public final static Amount ZERO = toAmount(0);
	public final static Amount ONE = toAmount(1);
	public final static Amount TWO = toAmount(2);
	public final static Amount TEN = toAmount(10);
	public final static Amount HUNDRED = toAmount(100);
	public final static Amount THOUSAND = toAmount(1000);

}
