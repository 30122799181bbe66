// transformee de Fourier discrete directe, non normalisee, pour une longueur n quelconque:
// decoupage par le plus petit facteur premier, somme directe sur un facteur premier.
// Rien n'est ecrit dans l'objet apres le constructeur, donc plusieurs threads peuvent
// appeler transform en meme temps.
public class FFT {

  int n;
  double[] cos; // racines n-iemes de l'unite exp(-2 i pi k/n)
  double[] sin;

  public FFT(int n) {
    this.n = n;
    cos = new double[n];
    sin = new double[n];
    for (int k=0;k<n;k++) {
      cos[k] = Math.cos(2*Math.PI*k/n);
      // Negated so that cos[k] + i sin[k] = exp(-2 i pi k/n), the forward sign.
      sin[k] = -Math.sin(2*Math.PI*k/n);
    }
  }

  // out[k] = somme des in[j] exp(-2 i pi jk/n); in n'est pas modifie
  public void transform(Complex[] in,Complex[] out) {
    double[] re = new double[n];
    double[] im = new double[n];
    transform(in,0,1,n,re,im,0);
    for (int k=0;k<n;k++) out[k] = new Complex(re[k],im[k]);
  }

  // transformee de longueur m de in[start+j*stride], ecrite dans re et im a partir de off
  void transform(Complex[] in,int start,int stride,int m,double[] re,double[] im,int off) {
    // A length-1 transform is the value itself.
    if (m == 1) {
      re[off] = in[start].re;
      im[off] = in[start].im;
      return;
    }
    // p is the smallest prime factor of m. For m = 12, p = 2 and q = 6. For a prime m, p = m and q
    // = 1, so the work is the direct sum.
    int p = 2;
    while (m%p != 0) p++;
    int q = m/p;
    // les p sous-suites in[start+(r+p*t)*stride] transformees vont en off+r*q
    for (int r=0;r<p;r++) transform(in,start+r*stride,stride*p,q,re,im,off+r*q);

    // The copies are needed because, for a given k, the slots written (off+k+s*q) are the same
    // slots that were read (off+r*q+k).
    double[] yr = new double[p];
    double[] yi = new double[p];
    // Exact because m always divides n: each recursion level divides by a factor.
    int step = n/m; // exp(-2 i pi j/m) est la racine n-ieme d'indice j*step
    for (int k=0;k<q;k++) {
      for (int r=0;r<p;r++) {
        yr[r] = re[off+r*q+k];
        yi[r] = im[off+r*q+k];
      }
      for (int s=0;s<p;s++) {
        int j = k+s*q;
        double xr = 0, xi = 0;
        for (int r=0;r<p;r++) {
          // The product is taken in long so r*j cannot overflow int. Reducing mod m before scaling
          // keeps t below n.
          int t = (int)((long)r*j%m)*step;
          xr += yr[r]*cos[t]-yi[r]*sin[t];
          xi += yr[r]*sin[t]+yi[r]*cos[t];
        }
        re[off+j] = xr;
        im[off+j] = xi;
      }
    }
  }
}
