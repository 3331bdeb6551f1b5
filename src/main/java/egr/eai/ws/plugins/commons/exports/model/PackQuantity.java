package egr.eai.ws.plugins.commons.exports.model;

import egr.eai.types.Quantity;
import egr.eai.types.UnitOfMeasure;
import egr.epr.ieee754.Decimal64;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds a BigDecimal value together with a standard abbreviation of the
 * applicable unit of measure
 * 
 */
public class PackQuantity implements Serializable {

	private final String unit;
	private final BigDecimal value;

	/**
	 * Constructs a quantity with a BigDecimal value and a string representing
	 * the used unit.
	 */
	public PackQuantity(BigDecimal value, String unit) {
		this.value = value;
		this.unit = unit;
	}

	/**
	 * Converts a {@link Quantity} object to a {@link PackQuantity} object.
	 */
	public static PackQuantity convert(Quantity quantity) {
		// Null, invalid or null-valued quantities give null rather than an empty PackQuantity.
		// Value or unit alone may still end up null.
		return Optional.ofNullable(quantity)
				.filter(qty -> qty.isValid() && !qty.isNull())
				.map(qty -> {
					BigDecimal value = Optional.ofNullable(qty.getValue()).map(v -> v.bigDecimalValue()).orElse(null);
					String unit = Optional.ofNullable(qty.getUnit()).map(u -> u.toString()).orElse(null);
					return new PackQuantity(value, unit);
				}).orElse(null);
	}

	/**
	 * Converts a this {@link PackQuantity} object to a {@link Quantity} object.
	 */
	public Quantity toQuantity() {
		// A missing or zero value yields no Quantity. BigDecimal.equals compares scale, so 0.00 is
		// not caught here and produces a zero Quantity.
		if (value == null || BigDecimal.ZERO.equals(value)) {
			return null;
		}

		UnitOfMeasure unitOfMeasure = null;
		// A blank unit produces a unitless Quantity.
		if (StringUtils.isNotBlank(unit)) {
			unitOfMeasure = UnitOfMeasure.getInstance(unit);
		}
		return new Quantity(Decimal64.valueOf(value), unitOfMeasure);
	}

	public String getUnit() {
		return unit;
	}

	public BigDecimal getValue() {
		return value;
	}
}
