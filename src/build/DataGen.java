// placeholder; replaced by the data generator
public class DataGen { public static void main(String[] a) throws Exception { new java.io.File(a[0]).mkdirs(); } }
