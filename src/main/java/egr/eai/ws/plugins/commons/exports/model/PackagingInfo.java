/*
 * Holds an article's dimensions, weights and volume as PackQuantity values, together with gross
 * figures scaled by an item quantity. Every constructor that takes Quantity values ends in the
 * seven-argument one, which converts each input and derives the gross values through
 * calculateGrossValue. The nine-argument constructor instead takes all values ready-made and does
 * no calculation.
 */
package egr.eai.ws.plugins.commons.exports.model;

import egr.eai.product.IArticlePackagingInfo;
import egr.eai.types.Quantity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Optional;

/**
 * Packaging information about an article. This information relates to a
 * converted quantity.
 * 
 */
public class PackagingInfo implements Serializable {

	private final PackQuantity depth;
	private final PackQuantity grossTareWeight;
	private final PackQuantity grossVolume;
	private final PackQuantity grossWeight;
	private final PackQuantity height;
	private final PackQuantity netWeight;
	private final PackQuantity tareWeight;
	private final PackQuantity volume;
	private final PackQuantity width;

	/**
	 * A quantity of one makes each gross value equal to its per-unit value.
	 */
	public PackagingInfo(final IArticlePackagingInfo packInfo) {
		this(packInfo, BigDecimal.ONE);
	}

	public PackagingInfo(final IArticlePackagingInfo packInfo, BigDecimal quantity) {
		this(packInfo.getDepth(), packInfo.getHeight(), packInfo.getWidth(), packInfo.getNetWeight(), packInfo.getTareWeight(), packInfo.getVolume(), quantity);
	}

	/**
	 * Depth, height and width stay null, since convert returns null for a null input.
	 */
	public PackagingInfo(final Quantity netWeight, final Quantity tareWeight, final Quantity volume, BigDecimal quantity) {
		this(null, null, null, netWeight, tareWeight, volume, quantity);
	}

	public PackagingInfo(
			final Quantity depth,
			final Quantity height,
			final Quantity width,
			final Quantity netWeight,
			final Quantity tareWeight,
			final Quantity volume,
			BigDecimal quantity) {

		// convert yields null for a missing, invalid or null-valued Quantity, and the matching
		// gross fields then stay null too.
		this.depth = PackQuantity.convert(depth);
		this.height = PackQuantity.convert(height);
		this.netWeight = PackQuantity.convert(netWeight);
		this.tareWeight = PackQuantity.convert(tareWeight);
		this.volume = PackQuantity.convert(volume);
		this.width = PackQuantity.convert(width);
		// Gross weight is derived from net weight alone, not from net plus tare: a net weight of
		// 2.5 kg with quantity 4 gives a gross weight of 10 kg, keeping the unit.
		this.grossVolume = calculateGrossValue(this.volume, quantity);
		this.grossTareWeight = calculateGrossValue(this.tareWeight, quantity);
		this.grossWeight = calculateGrossValue(this.netWeight, quantity);
	}

	public PackagingInfo(
			final PackQuantity depth,
			final PackQuantity height,
			final PackQuantity width,
			final PackQuantity netWeight,
			final PackQuantity tareWeight,
			final PackQuantity volume,
			final PackQuantity grossTareWeight,
			final PackQuantity grossWeight,
			final PackQuantity grossVolume) {

		this.depth = depth;
		this.grossTareWeight = grossTareWeight;
		this.grossVolume = grossVolume;
		this.grossWeight = grossWeight;
		this.height = height;
		this.netWeight = netWeight;
		this.tareWeight = tareWeight;
		this.volume = volume;
		this.width = width;
	}

	public PackQuantity getDepth() {
		return depth;
	}

	public PackQuantity getGrossTareWeight() {
		return grossTareWeight;
	}

	public PackQuantity getGrossVolume() {
		return grossVolume;
	}

	public PackQuantity getGrossWeight() {
		return grossWeight;
	}

	public PackQuantity getHeight() {
		return height;
	}

	public PackQuantity getNetWeight() {
		return netWeight;
	}

	public PackQuantity getTareWeight() {
		return tareWeight;
	}

	public PackQuantity getVolume() {
		return volume;
	}

	public PackQuantity getWidth() {
		return width;
	}

	/**
	 * A null quantity counts as one. A null per-unit value gives null, and a per-unit value
	 * without a number keeps its unit with a null value.
	 */
	private PackQuantity calculateGrossValue(PackQuantity perUnitValue, BigDecimal quantity) {
		final BigDecimal unitQuantity = quantity == null ? BigDecimal.ONE : quantity;

		return Optional.ofNullable(perUnitValue)
				.map(qty -> {
					BigDecimal value = Optional.ofNullable(qty.getValue())
							.map(v -> v.multiply(unitQuantity))
							.orElse(null);
					return new PackQuantity(value, qty.getUnit());
				}).orElse(null);
	}
}
