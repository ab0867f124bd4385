/*
 * Mutable holder that pairs two numeric VAT values with five text fields. Each setter stores its
 * argument unchanged and each getter returns it, with no checks or conversion between the number
 * and text forms.
 */
package lib.common.catalogQuote.dto.SumTable;

/**
 * Values of the sum table: the VAT rate and amount as numbers, and the texts printed.
 */
public class SumTableValues {

	/**
	 * The double fields and the String fields are independent, so setting vatRatePercentage leaves
	 * vatRate untouched. Until they are set, the numbers read 0.0 and the texts read null.
	 */
	private double vatRatePercentage;
	private double vatPrice;
	private String priceWithVat;
	private String vat;
	private String priceWithoutVat;
	private String vatRate;
	private String vatCode;

	public double getVatRatePercentage() {
		return vatRatePercentage;
	}

	public void setVatRatePercentage(double vatRatePercentage) {
		this.vatRatePercentage = vatRatePercentage;
	}

	public double getVatPrice() {
		return vatPrice;
	}

	public void setVatPrice(double vatPrice) {
		this.vatPrice = vatPrice;
	}

	public String getPriceWithVat() {
		return priceWithVat;
	}

	public void setPriceWithVat(String priceWithVat) {
		this.priceWithVat = priceWithVat;
	}

	public String getVat() {
		return vat;
	}

	public void setVat(String vat) {
		this.vat = vat;
	}

	public String getPriceWithoutVat() {
		return priceWithoutVat;
	}

	public void setPriceWithoutVat(String priceWithoutVat) {
		this.priceWithoutVat = priceWithoutVat;
	}

	public String getVatRate() {
		return vatRate;
	}

	public void setVatRate(String vatRate) {
		this.vatRate = vatRate;
	}

	public String getVatCode() {
		return vatCode;
	}

	public void setVatCode(String vatCode) {
		this.vatCode = vatCode;
	}
}
