package br.com.selberix.systextil.connection;

/**
 * Classe utilizada no processo de utilização dos métodos da classe {@link DaoHelper}.
 * <pre>
 * public class DTO {
 * 
 *     public int field;
 *     public String name;
 *     public boolean flag;
 *
 * }
 * 
 * public interface TestFDAO extends IDAO&lt;DTO&gt; {
 * 
 *     public static final String TNAME = &quot;TestF&quot;;
 *     public static final String F_KEY = &quot;field&quot;;
 * 
 * }
 * </pre>
 * 
 * @see IDAO#getTableName()
 * @see IDAO#parse(AppConnection)
 * @see IDAO#listPrimaryKeys()
 */
public interface IDAO<DTO> {
	
	/**
	 * Retorna o nome do <i>DAO</i> na classe de interpretação do banco de dados, isto é, o nome da tabela utilizada pelo <i>DAO</i>.
	 * @return Nome da tabela.
	 */
	public String getTableName();
	
	/**
	 * Lista os campos primários da interface do <i>DAO</i>, or seja, os campos que serão utilizados. A ordem de escrita dos mesmos é a mesma de criação da chave primária no banco.
	 * @return Array com as chaves primárias.
	 */
	public String[] listPrimaryKeys();
	
	/**
	 * Analisa dados de <code>AppConnection</code> e transforma os mesmos em um <i>DTO</i>.
	 * @param cn <code>AppConnection</code> para análise.
	 * @return <i>DTO</i> processado.
	 */
	public DTO parse(AppConnection cn);
}
