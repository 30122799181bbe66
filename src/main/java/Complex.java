// nombre complexe: chaque operation rend une nouvelle valeur, les tableaux partagent leurs cases
public class Complex {

  /**
   * Fields are public and writable, so a Complex shared between arrays changes in all of them.
   */
  public double re;
  public double im;

  public Complex(double re) {
    this(re,0.0);
  }

  public Complex(double re,double im) {
    this.re = re;
    this.im = im;
  }

  public static Complex add(Complex a,Complex b) {
    return new Complex(a.re+b.re,a.im+b.im);
  }

  public static Complex mul(Complex a,Complex b) {
    // (a+bi)(c+di) = (ac-bd) + (ad+bc)i; for example i*i = -1.
    return new Complex(a.re*b.re-a.im*b.im,a.re*b.im+a.im*b.re);
  }

  public static Complex mul(Complex a,double f) {
    return new Complex(a.re*f,a.im*f);
  }

  public static Complex conj(Complex a) {
    return new Complex(a.re,-a.im);
  }
}
