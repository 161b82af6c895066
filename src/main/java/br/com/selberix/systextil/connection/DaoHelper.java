package br.com.selberix.systextil.connection;

import br.com.selberix.systextil.connection.querybuilder.InsertBuilder;
import br.com.selberix.systextil.connection.querybuilder.Query;
import br.com.selberix.systextil.connection.querybuilder.Tabela;
import br.com.selberix.systextil.connection.querybuilder.UpdateBuilder;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Classe auxiliar para operações comuns em objetos. Os campos devem ser marcados como <code>public</code>.
 * @see IDAO
 */
public class DaoHelper {

	/**
	 * Public fields of each DTO class, filled on first use by getDtoFields. Entries are never
	 * removed.
	 */
	private final static Map<Class<?>, Field[]> dtoFields = new ConcurrentHashMap<Class<?>, Field[]>();
	
	/**
	 * Cria uma <code>AppConnection</code> com a query <code>select * from ? where ? [and ? ...]</code>, sendo <code>?</code> a tabela e o valor da(s) chave(s) primária(s). Deve-se informar os parâmetros das chaves primárias por ordem de criação no banco.<br>
	 * Através da <code>AppConnection</code> o registro é coletado no banco e o método <code>DAO.parse</code> cria uma <i>DTO</i> com esse registro.
	 * @param dao Objeto de instanciação do <i>DAO</i>.
	 * @param conn Conexão pai da nova conexão criada. Preferencialmente use o método <code>AppConnection.duplicate()</code>.
	 * @param params Valor(es) da(s) chave(s) primária(s) a serem coletados no banco.
	 * @return Registro transformado em <i>DTO</i>, ou <code>null</code> se não for encontrado.
	 * @see IDAO
	 */
	public static <DTO> DTO get(IDAO<DTO> dao, AppConnection conn, Object... params) {
		DTO dto = null;		
		// The statement is select * plus getFromPk. For keys a and b this gives "select * from T
		// where a = ?  and b = ? ", and params bind in listPrimaryKeys order.
		AppConnection cn = new AppConnection(conn, "select * " + getFromPk(dao), params);
		cn.executeQuery();
		// At most one record is parsed. When none is found the result stays null.
		if (cn.executeAndNext1())
			dto = dao.parse(cn);
		// The child connection is closed here, so only the parsed DTO reaches the caller.
		cn.close();
		return dto;
	}
	
	/**
	 * Cria uma <code>AppConnection</code> com a query <code>select * from ? where ?</code> e dentro da <code>where</code> a(s) verificação(ões) definidas em <code>parameters</code>, sendo <code>?</code> a tabela e o restante a cláusula <code>where</code>. Os parâmetros que aplicam-se à query devem ser informados em <code>params</code>, e devem estar na mesma ordem de criação dos <i>bind variables</i>.
	 * Através da <code>AppConnection</code> o registro é coletado no banco e o método <code>DAO.parse</code> cria uma <i>DTO</i> com esse registro.
	 * @param dao Objeto de instanciação do <i>DAO</i>.
	 * @param conn Conexão pai da nova conexão criada. Preferencialmente use o método <code>AppConnection.duplicate()</code>.
	 * @param parameters Verificação sob a query a ser criada. Não é necessário informar <code>where</code>, apenas quais os campos verificados. <code>Select * from table where field = ? and other = ?</code> seriam passados implicitamente <code>table</code> como a tabela e <code>field = ? and other = ?</code> como as verificações. Pode ser vazio.
	 * @param params Valores dos parâmetros a serem aplicados na query.
	 * @return Registro transformado em <i>DTO</i>, ou <code>null</code> se não for encontrado.
	 * @see IDAO
	 */
	public static <DTO> DTO getBy(IDAO<DTO> dao, AppConnection conn, String parameters, Object... params) {
		DTO dto = null;
		// The where clause is added whenever parameters is non-empty, so a literal condition such as
		// getBy(dao, conn, "a = 1") is kept even with no params.
		String query = "select * from " + dao.getTableName() + (parameters.length() == 0 ? "" : " where " + parameters);
		AppConnection cn = new AppConnection(conn, query, params);
		cn.executeQuery();
		if (cn.executeAndNext1())
			dto = dao.parse(cn);
		cn.close();
		return dto;
	}
	
	/**
	 * Cria uma <code>AppConnection</code> com a query <code>query</code> e prepara esses parâmetros para a query. Através da <code>AppConnection</code> o registro é coletado no banco e o método <code>DAO.parse</code> cria uma <i>DTO</i> com esse registro.
	 * @param query Query a ser executada.
	 * @param dao Objeto de instanciação do <i>DAO</i>.
	 * @param conn Conexão pai da nova conexão criada. Preferencialmente use o método <code>AppConnection.duplicate()</code>.
	 * @param params Valores dos parâmetros a serem aplicados na query.
	 * @return Registro transformado em <i>DTO</i>, ou <code>null</code> se não for encontrado.
	 * @see IDAO
	 */
	public static <DTO> DTO getBy(String query, IDAO<DTO> dao, AppConnection conn, Object... params) {
		DTO dto = null;
		// The query is used as given, and params bind to its placeholders in order.
		AppConnection cn = new AppConnection(conn, query, params);
		cn.executeQuery();
		if (cn.executeAndNext1())
			dto = dao.parse(cn);
		cn.close();
		return dto;
	}

	
	/**
	 * Cria uma <code>AppConnection</code> com a query <code>delete from ? where ? [and ? ...]</code>, sendo <code>?</code> a tabela e o valor da(s) chave(s) primária(s). Deve-se informar os parâmetros das chaves primárias por ordem de criação no banco. A query então é executada e o retorno da verificação se algum registro foi deletado é retornado, ou seja, o retorno é <code>true</code> ou <code>false</code>, o que se dá pela contagem dos registros afetados pela query. É <code>false</code> se nenhum registro for afetado, como, por exemplo, quando nenhum registro atende às condições da <code>where</code>.
	 * @param dao Objeto de instanciação do <i>DAO</i>.
	 * @param conn Conexão pai da nova conexão criada. Preferencialmente use o método <code>AppConnection.duplicate()</code>.
	 * @param params Valor(es) da(s) chave(s) primária(s) sob a query criada.
	 * @return Se registro(s) foi/foram deletado(s) ou não.
	 * @see IDAO
	 */
	public static <DTO> boolean delete(IDAO<DTO> dao, AppConnection conn, Object... params) {
		// If listPrimaryKeys is empty, the statement has no where clause and targets every row.
		String query = "delete " + getFromPk(dao);
		// True when at least one row was deleted, however many matched.
		return new AppConnection(conn, query, params).executeUpdate() > 0;
	}
	
	/**
	 * Cria uma query <code>select * from ?</code>, sendo <code>?</code> a tabela. Com o <code>Maker</code> e a <code>AppConnection</code> gerados a partir da query, essa é executada e a <code>DataReader</code> é retornada.
	 * @param dao Objeto de instanciação do <i>DAO</i>.
	 * @param maker <code>Maker</code> utilizado na criação da <code>DataReader</code>.
	 * @param conn Conexão pai da nova conexão criada. Preferencialmente use o método <code>AppConnection.duplicate()</code>.
	 * @return <code>DataReader</code> resultante da query criada e executada.
	 * @see IDAO
	 */
	public static <DTO> DataReader<DTO> list(IDAO<DTO> dao, Maker<DTO> maker, AppConnection conn) {
		// Empty condition, so there is no where clause and every row is read.
		return list(dao, maker, conn, "");
	}
	
	/**
	 * Cria uma query <code>select * from ? where ?</code> e dentro da <code>where</code> a(s) verificação(ões) definidas em <code>parameters</code>, sendo <code>?</code> a tabela e o valor da(s) chave(s) primária(s) e o restante a cláusula <code>where</code>. Os parâmetros que aplicam-se à query devem ser informados em <code>params</code>, e devem estar na mesma ordem de criação dos <i>bind variables</i>.
	 * Com o <code>Maker</code> e a <code>AppConnection</code> gerados a partir da query, essa é executada e a <code>DataReader</code> é retornada.
	 * @param dao Objeto de instanciação do <i>DAO</i>.
	 * @param maker <code>Maker</code> utilizado na criação da <code>DataReader</code>.
	 * @param conn Conexão pai da nova conexão criada. Preferencialmente use o método <code>AppConnection.duplicate()</code>.
	 * @param parameters Verificação sob a query a ser criada. Não é necessário informar <code>where</code>, apenas quais os campos verificados. <code>Select * from table where field = ? and other = ?</code> seriam passados implicitamente <code>table</code> como a tabela e <code>field = ? and other = ?</code> como as verificações. Pode ser vazio.
	 * @param params Valores dos parâmetros a serem aplicados na query.
	 * @return <code>DataReader</code> resultante da query criada e executada.
	 * @see IDAO
	 */
	public static <DTO> DataReader<DTO> list(IDAO<DTO> dao, Maker<DTO> maker, AppConnection conn, String parameters, Object... params) {
		// Same rule as getBy: the condition is used whenever parameters is non-empty.
		String query = "select * from " + dao.getTableName() + (parameters.length() == 0 ? "" : " where " + parameters);
		return list(query, maker, conn, params);
	}
	
	/**
	 * Cria uma <code>AppConnection</code> com a query <code>query</code> e prepara esses parâmetros para a query. Não é informado o <code>maker</code> para <i>DTO</i> em questão, apenas o <code>Maker</code> a ser considerado na criação da <code>DataReader</code>.
	 * @param query Query a ser executada.
	 * @param maker <code>Maker</code> a ser utilizado na criação da <code>DataReader</code>.
	 * @param conn Conexão pai da nova conexão criada. Preferencialmente use o método <code>AppConnection.duplicate()</code>.
	 * @param params Valores dos parâmetros a serem aplicados na query.
	 * @return <code>DataReader</code> resultante da query criada e executada.
	 * @see IDAO
	 */
	public static <DTO> DataReader<DTO> list(String query, Maker<DTO> maker, AppConnection conn, Object... params) {
		// The returned DataReader owns cn. It closes cn when the rows run out or on
		// DataReader.close, so readers left early must be closed by the caller.
		AppConnection cn = new AppConnection(conn, query, params);
		cn.executeQuery();
		return new DataReader<DTO>(cn, maker);
	}

	/**
	 * Cria uma <code>AppConnection</code> com a query <code>select 1 from ? where ? [and ? ...]</code>, sendo <code>?</code> a tabela e o valor da(s) chave(s) primária(s). Deve-se informar os parâmetros das chaves primárias por ordem de criação no banco.<br>
	 * @param dao Objeto de instanciação do <i>DAO</i>.
	 * @param conn Conexão pai da nova conexão criada. Preferencialmente use o método <code>AppConnection.duplicate()</code>.
	 * @param params Valor(es) da(s) chave(s) primária(s).
	 * @return Se o registro existe (<code>true</code>) ou não (<code>false</code>).
	 * @see IDAO
	 */
	public static <DTO> boolean exist(IDAO<DTO> dao, AppConnection conn, Object... params) {
		// Selects a constant, so no columns are read just to test that a row exists.
		return new AppConnection(conn, "select 1 " + getFromPk(dao), params).exists();
	}
	
	/**
	 * Insere dados do objeto em uma tabela pelo nome de seus campos e dados correspondidos. O construtor do objeto deve apontar todos os campos curados na tabela.
	 * Os campos do objeto podem ser excluídos da operação pelos parâmetros <code>ignoreParams</code>, informando os nomes dos campos que não devem participar da operação.
	 * @param dao Objeto de instanciação do <i>DAO</i>.
	 * @param conn Conexão pai da nova conexão criada. Preferencialmente use o método <code>AppConnection.duplicate()</code>.
	 * @param dto Objeto a ser utilizado na operação. Através dele, os campos serão inseridos junto com seus valores.
	 * @param ignoreParams Nomes dos campos do objeto a serem excluídos dessa operação.
	 * @return Se o registro foi inserido ou não.
	 * @see IDAO
	 * @see #buildInsert(String, Object, String...)
	 */
	public static <DTO> boolean dynamicInsert(IDAO<DTO> dao, AppConnection conn, DTO dto, String... ignoreParams) {
		return dynamicInsert(conn, dao.getTableName(), dto, ignoreParams);
	}
	
	/**
	 * Insere dados do objeto em uma tabela pelo nome de seus campos e dados correspondidos. O construtor do objeto deve apontar todos os campos curados na tabela.
	 * Nenhum campo do objeto é excluído da operação.
	 * @param dao Objeto de instanciação do <i>DAO</i>.
	 * @param conn Conexão pai da nova conexão criada. Preferencialmente use o método <code>AppConnection.duplicate()</code>.
	 * @param dto Objeto a ser utilizado na operação. Através dele, os campos serão inseridos junto com seus valores.
	 * @return Se o registro foi inserido ou não.
	 * @see IDAO
	 * @see #dynamicInsert(IDAO, AppConnection, Object, String...)
	 * @deprecated
	 */
	@Deprecated
	public static <DTO> boolean dynamicInsert(IDAO<DTO> dao, AppConnection conn, DTO dto) {
		// Calls the varargs overload with an empty ignore list, so every public field is inserted.
		return dynamicInsert(conn, dao.getTableName(), dto);
	}

	/**
	 * Insere dados do objeto em uma tabela pelo nome de seus campos e dados correspondidos. O construtor do objeto deve apontar todos os campos curados na tabela.
	 * Os campos do objeto podem ser excluídos da operação pelos parâmetros <code>ignoreParams</code>, informando os nomes dos campos que não devem participar da operação.
	 * @param conn Conexão pai da nova conexão criada. Preferencialmente use o método <code>AppConnection.duplicate()</code>.
	 * @param tableName Nome da tabela que será inserida.
	 * @param dto Objeto a ser utilizado na operação. Através dele, os campos serão inseridos junto com seus valores.
	 * @param ignoreParams Nomes dos campos do objeto a serem excluídos dessa operação.
	 * @return Se o registro foi inserido ou não.
	 * @see #buildInsert(String, Object, String...)
	 */
	public static <DTO> boolean dynamicInsert(AppConnection conn, String tableName, DTO dto, String... ignoreParams) {
		InsertBuilder builder = buildInsert(tableName, dto, ignoreParams);
		return builder.execute(conn);
	}
	
	/**
	 * Efetua um <code>Insert Unique</code> com os dados do objeto em uma tabela pelo nome de seus campos e dados correspondidos. O construtor do objeto deve apontar todos os campos curados na tabela.
	 * Os campos do objeto podem ser excluídos da operação pelos parâmetros <code>ignoreParams</code>, informando os nomes dos campos que não devem participar da operação.
	 * @param dao Objeto de instanciação do <i>DAO</i>.
	 * @param conn Conexão pai da nova conexão criada. Preferencialmente use o método <code>AppConnection.duplicate()</code>.
	 * @param dto Objeto a ser utilizado na operação. Através dele, os campos serão inseridos junto com seus valores.
	 * @param ignoreParams Nomes dos campos do objeto a serem excluídos dessa operação.
	 * @return <code>true</code> caso o registro não exista e seja inserido. <code>false</code> caso contrário.
	 * @see IDAO
	 * @see #buildInsert(String, Object, String...)
	 */
	public static <DTO> boolean dynamicInsertIgnoreUnique(IDAO<DTO> dao, AppConnection conn, DTO dto, String... ignoreParams) {
		return dynamicInsertIgnoreUnique(conn, dao.getTableName(), dto, ignoreParams);
	}
	
	/**
	 * Efetua um <code>Insert Unique</code> com os dados do objeto em uma tabela pelo nome de seus campos e dados correspondidos. O construtor do objeto deve apontar todos os campos curados na tabela.
	 * Nenhum campo do objeto é excluído da operação.
	 * @param dao Objeto de instanciação do <i>DAO</i>.
	 * @param conn Conexão pai da nova conexão criada. Preferencialmente use o método <code>AppConnection.duplicate()</code>.
	 * @param dto Objeto a ser utilizado na operação. Através dele, os campos serão inseridos junto com seus valores.
	 * @return <code>true</code> caso o registro não exista e seja inserido. <code>false</code> caso contrário.
	 * @see IDAO
	 * @see #dynamicInsertIgnoreUnique(IDAO, AppConnection, Object, String...)
	 * @deprecated
	 */
	@Deprecated
	public static <DTO> boolean dynamicInsertIgnoreUnique(IDAO<DTO> dao, AppConnection conn, DTO dto) {
		return dynamicInsertIgnoreUnique(conn, dao.getTableName(), dto);
	}
	
	/**
	 * Efetua um <code>Insert Unique</code> com os dados do objeto em uma tabela pelo nome de seus campos e dados correspondidos. O construtor do objeto deve apontar todos os campos curados na tabela.
	 * Os campos do objeto podem ser excluídos da operação pelos parâmetros <code>ignoreParams</code>, informando os nomes dos campos que não devem participar da operação.
	 * @param conn Conexão pai da nova conexão criada. Preferencialmente use o método <code>AppConnection.duplicate()</code>.
	 * @param tableName Nome da tabela que será inserida.
	 * @param dto Objeto a ser utilizado na operação. Através dele, os campos serão inseridos junto com seus valores.
	 * @param ignoreParams Nomes dos campos do objeto a serem excluídos dessa operação.
	 * @return <code>true</code> caso o registro não exista e seja inserido. <code>false</code> caso contrário.
	 * @see #buildInsert(String, Object, String...)
	 */
	public static <DTO> boolean dynamicInsertIgnoreUnique(AppConnection conn, String tableName, DTO dto, String... ignoreParams) {
		InsertBuilder builder = buildInsert(tableName, dto, ignoreParams);
		// Only the SQL and parameters of the builder are used. The result comes from insertUnique,
		// not builder.execute.
		Query query = builder.buildQuery();
		return new AppConnection(conn, query.getSql(), query.getParametros()).insertUnique();
	}
	
	/**
	 * Atualiza os dados do objeto em uma tabela pelo nome de seus campos e dados correspondidos. O construtor do objeto deve apontar todos os campos curados na tabela.
	 * Os campos do objeto podem ser excluídos da operação pelos parâmetros <code>ignoreParams</code>, informando os nomes dos campos que não devem participar da operação.
	 * Com o <code>buildUpdate</code> e a <code>AppConnection</code> gerados, a query é executada e o ciclo de operações é concluído.
	 * @param dao Objeto de instanciação do <i>DAO</i>.
	 * @param conn Conexão pai da nova conexão criada. Preferencialmente use o método <code>AppConnection.duplicate()</code>.
	 * @param dto Objeto a ser utilizado na operação. Através dele, os campos serão atualizados junto com seus valores.
	 * @param ignoreParams Nomes dos campos do objeto a serem excluídos dessa operação.
	 * @return Se o registro foi atualizado ou não.
	 * @see IDAO
	 * @see #buildUpdate(String, Object, String, Object[], String...)
	 */
	public static <DTO> boolean dynamicUpdate(IDAO<DTO> dao, AppConnection conn, DTO dto, String... ignoreParams) {
		// Primary-key fields become the where clause and are left out of the set list.
		UpdateBuilder builder = buildUpdate(dao, dto, ignoreParams);
		return builder.execute(conn);
	}
	
	/**
	 * Atualiza os dados do objeto em uma tabela pelo nome de seus campos e dados correspondidos. O construtor do objeto deve apontar todos os campos curados na tabela.
	 * Os campos do objeto podem ser excluídos da operação pelos parâmetros <code>ignoreParams</code>, informando os nomes dos campos que não devem participar da operação.
	 * Com o <code>buildUpdate</code> e a <code>AppConnection</code> gerados, a query é executada e o ciclo de operações é concluído.
	 * @param conn Conexão pai da nova conexão criada. Preferencialmente use o método <code>AppConnection.duplicate()</code>.
	 * @param tableName Nome da tabela que será atualizada.
	 * @param dto Objeto a ser utilizado na operação. Através dele, os campos serão atualizados junto com seus valores.
	 * @param where Verificação sob a query a ser criada. Não é necessário informar <code>where</code>, apenas quais os campos verificados. <code>String with = "field = ? and other = ?"</code> ou, <code>public void where(String where, Object[] params)</code> em <code>table.update().(whereField, params).setAll(Object object)</code> como <code>where</code>, sendo <code>table.update()</code> o local do método.
	 * @param params Valores dos parâmetros a serem aplicados na query criada.
	 * @param ignoreParams Nomes dos campos do objeto a serem excluídos dessa operação.
	 * @return Se o registro foi atualizado ou não.
	 * @see #buildUpdate(String, Object, String, Object[], String...)
	 */
	public static <DTO> boolean dynamicUpdate(AppConnection conn, String tableName, DTO dto, String where, Object[] params, String... ignoreParams) {
		UpdateBuilder builder = buildUpdate(tableName, dto, where, params, ignoreParams);
		return builder.execute(conn);
	}

	/**
	 * Cria um <i>InsertBuilder</i>, montando parâmetros baseados em cada campo do objeto passado.
	 * @param tableName Nome da tabela em questão.
	 * @param dto Objeto a ser utilizado como base na criação do <i>InsertBuilder</i>. Através dele, os campos são dinamicamente descritos como parâmetros para o <i>InsertBuilder</i>.
	 * @param ignoreParams Parâmetros do objeto a ser retirados da conversão.
	 * @return <i>InsertBuilder</i> baseado no objeto <code>dto</code> passado e na String <code>tableName</code> recebida.
	 * @see InsertBuilder
	 */
	public static <DTO> InsertBuilder buildInsert(String tableName, DTO dto, String... ignoreParams) {
		// Names are matched exactly. Names that are not DTO fields are ignored, because Map.remove
		// does nothing for them.
		Map<String, Object> parametros = dto2Map(dto);
		for (String ignoreParam : ignoreParams)
			parametros.remove(ignoreParam);
		Tabela table = new Tabela(tableName);
		InsertBuilder builder = table.insert();
		// Null field values stay in the map and reach the builder too.
		builder.setAll(parametros);
		return builder;
	}

	/**
	 * Cria um <i>UpdateBuilder</i>, montando parâmetros baseados em cada campo do objeto passado.
	 * @param tableName Nome da tabela em questão.
	 * @param dto Objeto a ser utilizado como base na criação do <i>UpdateBuilder</i>. Através dele, os campos são dinamicamente descritos como parâmetros para o <i>UpdateBuilder</i>.
	 * @param where Verificação sob a query a ser criada. Não é necessário informar <code>where</code>, apenas quais os campos verificados. <code>String with = "field = ? and other = ?"</code> ou, <code>public void where(String where, Object[] params)</code> em <code>table.update().(whereField, params).setAll(Object object)</code> como <code>where</code>, sendo <code>table.update()</code> o local do método.
	 * @param whereParams Valores dos parâmetros a serem aplicados na query criada.
	 * @param ignoreParams Campos do objeto a serem ignorados da conversão.
	 * @return <i>UpdateBuilder</i> baseado no objeto <code>dto</code> passado e nas String's <code>tableName</code> e <code>where</code> recebidas.
	 * @see UpdateBuilder
	 */
	public static <DTO> UpdateBuilder buildUpdate(String tableName, DTO dto, String where, Object[] whereParams, String... ignoreParams) {
		Map<String, Object> parametros = dto2Map(dto);
		for (String ignoreParam : ignoreParams)
			parametros.remove(ignoreParam);
		Tabela table = new Tabela(tableName);
		UpdateBuilder builder = table.update();
		builder.setAll(parametros);
		// where and whereParams are passed unchanged, so its placeholders must match whereParams
		// in count and order.
		builder.where(where, whereParams);
		return builder;
	}
	
	/**
	 * Cria um <i>UpdateBuilder</i>, montando parâmetros baseados em cada campo do objeto passado e usando como parâmetros para a cláusula <code>where</code> o(s) valor(es) da(s) chave(s) primária(s) procurada(s).
	 * @param dao Objeto de instanciação do <i>DAO</i>.
	 * @param dto Objeto a ser utilizado como base na criação do <i>UpdateBuilder</i>. Através dele, os campos são dinamicamente descritos como parâmetros para o <i>UpdateBuilder</i>.
	 * @param ignoreParams Campos do objeto a serem ignorados da conversão.
	 * @return <i>UpdateBuilder</i> baseado no objeto <code>dto</code> passado.
	 * @see UpdateBuilder
	 */
	private static <DTO> UpdateBuilder buildUpdate(IDAO<DTO> dao, DTO dto, String... ignoreParams) {
		Map<String, Object> parametros = dto2Map(dto);
		String[] keys = dao.listPrimaryKeys();
		StringBuilder whereClause = new StringBuilder();
		Object[] whereParams =  new Object[keys.length];
		// For keys a and b the condition is "a = ?  and b = ? ", with the DTO's a and b values as
		// parameters in listPrimaryKeys order.
		for (int indice = 0; indice < keys.length; indice++) {
			String fieldName = keys[indice];
			if (indice != 0)
				whereClause.append(" and ");
			whereClause.append(fieldName).append(" = ? ");
			// A key with no public field of that name binds null.
			whereParams[indice] = parametros.get(fieldName);
			// Keys leave the set list, so this update never changes the primary key.
			parametros.remove(fieldName);
		}
		// Ignoring runs after the keys are read, so naming a key here does not remove it from the
		// where clause.
		for (String ignoreParam : ignoreParams)
			parametros.remove(ignoreParam);
		Tabela table = new Tabela(dao.getTableName());
		UpdateBuilder builder = table.update();
		builder.setAll(parametros);
		builder.where(whereClause.toString(), whereParams);
		return builder;
	}
	
	/**
	 * Mapeia os campos de um <i>DTO</i> em um <code>Map</code>.
	 * @param dto <i>DTO</i> a ser mapeado.
	 * @return <code>Map</code> resultante do mapeamento de <code>dto</code>.
	 */
	public static <DTO> Map<String, Object> dto2Map(DTO dto) {
		// Every public field is mapped, null values included, in the order of the cached array.
		Field[] fields = getDtoFields(dto.getClass());
		Map<String, Object> parametros = new LinkedHashMap<String, Object>();
		for (Field field : fields) {
			// A field that cannot be read is reported and left out of the map, and the other
			// fields are still returned.
			try {
				parametros.put(field.getName(), field.get(dto));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return parametros;
	}

	/**
	 * Coleta todos os campos públicos da classe do <i>DTO</i>.
	 * @param dtoClass Classe do <i>DTO</i>.
	 * @return Array de campos do <i>DTO</i>.
	 */
	private static <DTO> Field[] getDtoFields(Class<?> dtoClass) {
		Field[] fields = dtoFields.get(dtoClass);
		if (fields == null) {
			// getFields also returns inherited and static public fields, so public constants
			// become columns unless they are ignored. The JDK defines no order for them.
			fields = dtoClass.getFields();
			synchronized (dtoFields) {
				dtoFields.put(dtoClass, fields);
			}
		}
		return fields;
	}
	
	/**
	 * Cria uma query <code>from ? where ? [and ? ...]</code>, sendo <code>?</code> a tabela e o valor da(s) chave(s) primária(s). Deve-se informar os parâmetros das chaves primárias por ordem de criação no banco.<br>
	 * @param dao Objeto de instanciação do <i>DAO</i>.
	 * @return Query <code>from ? where ? [and ? ...]</code>, sendo <code>?</code> a tabela e o valor da(s) chave(s) primária(s).
	 * @see IDAO
	 */
	private static String getFromPk(IDAO<?> dao) {
		StringBuilder builder = new StringBuilder();
		// For table T and keys a, b the result is " from T where a = ?  and b = ? ". The leading
		// space lets callers prefix select or delete.
		builder.append(" from ").append(dao.getTableName());
		String[] keys = dao.listPrimaryKeys();
		for (int indice = 0; indice < keys.length; indice++) {
			if (indice == 0)
				builder.append(" where ");
			else  
				builder.append(" and ");
			builder.append(keys[indice]).append(" = ? ");
		}
		return builder.toString();
	}
	
}
