package cool.taomu.indexed.inter;

public interface IIndexed {

	/**
	 * 打开数据库 
	 * @param name - 数据库名称
	 */
	public void open(String name);
	
	/**
	 * 打开数据库
	 * @param name - 数据库名称
	 * @param version - 数据库版本号
	 */
	public void open(String name,String version);
	
	/**
	 * Indexed 对象一个属性作为 keyPath
	 * @param id
	 */
	public void createKeyPath(String id);
	
	/**
	 * Only unique indexes affect put, which rejects a record whose field value another stored
	 * record already has.
	 */
	public void createIndex(String fieldName,boolean unique);
	
	/**
	 * 根据key返回数据库中的值
	 * @param key - storage key
	 */
	public Object get(String key);
	
	/**
	 * 向数据库存入数据
	 * @param result
	 */	
	public void put(String result);
	
	/**
	 * 索引删除数据
	 * @param key - storage key
	 */	
	public void remove(String key);
	
	/**
	 * 清除storage
	 */	
	public void clear();
	
}
