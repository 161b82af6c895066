package br.com.selberix.systextil.connection;

/**
 * Interface utilizada para a criação de uma <i>DTO</i> à partir de um conjunto de dados coletados.
 * <pre>public class DTO (...) {
 *     (...)
 *     private final static DTO dto = new DTO();
 *     private DTO() {}
 *     
 *     public static DTO getInstance() {
 *         return dto;
 *     }
 * 
 *     public static Maker&lt;DTO&gt; getMaker() {
 *         return new Maker&lt;DTO&gt;() {
 *             public DTO make(AppConnection cn) {
 *                 return getInstance().make(cn);
 *             }
 *         };
 *     }
 *
 *     public DTO make(AppConnection cn) {
 *         DTO ins = new DTO();
 *         ins.someField = cn.getInt("someField");
 *         ins.otherField = cn.getString("otherField");
 *         ins.otherField2 = cn.getAmount("otherField2");
 *         (...)
 *         return ins;
 *     }
 * 
 * }
 * </pre>
 * @see Maker#make(AppConnection)
 */
public interface Maker<T> {
	
	/**
	 * Analisa dados de <code>AppConnection</code> e tranforma os mesmos em um <i>DTO</i>.
	 * @param cn <code>AppConnection</code> para análise.
	 * @return <i>DTO</i> processado.
	 * @see Maker
	 */
	public T make(AppConnection cn);

}
