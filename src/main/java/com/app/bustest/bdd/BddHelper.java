package com.app.bustest.bdd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.app.bustest.model.DBGrupo;
import com.app.bustest.model.DBLinea;
import com.app.bustest.model.DBParada;
import com.app.bustest.model.Destino;
import com.app.bustest.model.Grupo;
import com.app.bustest.model.Linea;
import com.app.bustest.model.Parada;

import java.util.ArrayList;

/**
 * Clase BddHelper: se encarga de contrucir y versionar la base de datos
 * inicializando las tablas y la version de la base de datos.
 */
public class BddHelper extends SQLiteOpenHelper {

	/** Sentencias Sql necesarias para la construccion las tablas **/
	private final String tableParadas;
	private final String tableLineas;
	private final String tableGrupos;

	/**
	 * Constructor del helper de la Base de Datos.
	 * 
	 * @param contexto
	 * @param nombre
	 * @param factory
	 * @param version
	 */
	public BddHelper(Context contexto, String nombre,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(contexto, nombre, factory, version);
		// Only paradas gets generated ids; lineas and grupos take the id supplied in their
		// ContentValues, so a repeated id makes insert return -1 while the rest of the batch still
		// commits.
		tableParadas = " CREATE TABLE paradas ("
				+ "id  INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "numParada INTEGER NOT NULL,  " +
				"idLinea INTEGER NOT NULL, " +
				"sentido INTEGER NOT NULL,  "
				+ "nombreParada TEXT NOT NULL, " +
				"nombreDestino TEXT, " +
				"distanciaCabecera INTEGER, " +
				"ordenParada INTEGER )  ";

		tableLineas = " CREATE TABLE lineas ( "
				+ "id  INTEGER PRIMARY KEY, "
				+ " numLinea TEXT NOT NULL,  " +
				"nombreCabecera TEXT NOT NULL, " +
				"nombreDestino  TEXT,   " +
				"idSubGrupo  INTEGER NOT NULL,   "  +
				"idGrupo INTEGER, " +
				"ordenLinea INTEGER ) ";


		tableGrupos = " CREATE TABLE grupos ( "
				+ "id  INTEGER PRIMARY KEY, "
				+ " nombreGrupo TEXT NOT NULL)";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite
	 * .SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		initDB(db);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite
	 * .SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int versionAnterior,
			int versionNueva) {
		// Every version change drops and recreates all tables, so stored groups, lines and stops
		// are lost and must be inserted again.
		initDB(db);
	}

	/**
	 * Metodo que borra e inicializa las tablas de la Base de Datos
	 * 
	 * @param db
	 */
	public void initDB(SQLiteDatabase db) {
		/** borro la tabla si ya existe **/
		db.execSQL("DROP TABLE IF EXISTS paradas");
		db.execSQL(tableParadas);

		/** borro la tabla si ya existe **/
		db.execSQL("DROP TABLE IF EXISTS lineas");
		db.execSQL(tableLineas);

		/** borro la tabla si ya existe **/
		db.execSQL("DROP TABLE IF EXISTS grupos");
		db.execSQL(tableGrupos);
	}
	
	
	/**
	 * Metodo que inicializa los Grupos 
	 * 
	 * @return ArrayList<DBGrupo>
	 */
	public ArrayList<DBGrupo> initListGroup() {
		ArrayList<DBGrupo> listaGrupo = new ArrayList<DBGrupo>();
		
		// Ids are kept as text and parsed to int on insert, so they must be numeric.
		DBGrupo auxGrupo = new DBGrupo("100", "Red Diurna Convencional");
		listaGrupo.add(auxGrupo);

		DBGrupo auxGrupo1 = new DBGrupo("200", "Red Universitaria ");
		listaGrupo.add(auxGrupo1);

		DBGrupo auxGrupo2 = new DBGrupo("300", "Red Nocturna");
		listaGrupo.add(auxGrupo2);

		DBGrupo auxGrupo3 = new DBGrupo("400", "Lineas Aeropuerto");
		listaGrupo.add(auxGrupo3);
	
		return listaGrupo;
	}
	
	/***********************************************************************************************/
	/*
	 * M E T O D O S I N S E R T (G R U P O S / L I N E A S / P A R A D A S )
	 */
	/***********************************************************************************************/


	
	/**
	 * Metodo encargado de insertar los registros de los Grupos en la tabla.
	 * 
	 * @param listGrupos
	 * @throws BddException
	 */
	public void insertGrupos(ArrayList<DBGrupo> listGrupos)
			throws BddException {
		SQLiteDatabase db = null;

		try {
			
			db = getWritableDatabase();
			// setTransactionSuccessful is reached only after the whole loop, so an exception on
			// any row leaves none of the batch committed.
			db.beginTransaction();
			
			

			/** inserto cada grupo **/
			for (int i = 0; i < listGrupos.size(); i++) {
				db.insert("grupos", null,
						getContentValueGrupo(listGrupos.get(i)));
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage());
			throw new BddException(getClass().getName()
					+ ": Error en inserci\u00f3n de grupos"
					+ ". Msj:" + e.getMessage(), e);
		} finally {
			// Fin.. endTransaction y close
			if (db != null) {
				// Ending without a successful mark rolls the batch back; the database is closed
				// after each call and reopened on the next.
				db.endTransaction();
				db.close();
			}
		}
	}
	
	/**
	 * Metodo encargado de insertar los registros de las lineas en la tabla.
	 * 
	 * @param listLineas
	 * @throws BddException
	 */
	public void insertLineas(ArrayList<DBLinea> listLineas)
			throws BddException {
		SQLiteDatabase db = null;

		try {
			
			db = getWritableDatabase();
			db.beginTransaction();
			
			

			/** inserto cada linea **/
			for (int i = 0; i < listLineas.size(); i++) {
				db.insert("lineas", null,
						getContentValueLinea(listLineas.get(i)));
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage());
			throw new BddException(getClass().getName()
					+ ": Error en inserci\u00f3n de lineas"
					+ ". Msj:" + e.getMessage(), e);
		} finally {
			// Fin.. endTransaction y close
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}
	/**
	 * Metodo encargado de insertar las paradas de ambos sentidos de una linea
	 * en la tabla.
	 * 
	 * @param linea
	 * @throws BddException
	 */
	public void insertParadas(Linea linea) throws BddException {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			throw new BddException(getClass().getName()
					+ ": Error al abrir base de datos de modo escritura. ", null);
		}

		// Each direction needs at least one stop: an empty list throws IndexOutOfBoundsException
		// here, outside the try, instead of a BddException.
		int totalParadasSentido1 = linea.getSentido1().size();
		int totalParadasSentido2 = linea.getSentido2().size();
		// The last stop of each direction supplies the nombreDestino stored on every row of that
		// direction.
		DBParada paradaFinalSentido1 = linea.getSentido1().get(
				(totalParadasSentido1 - 1));
		DBParada paradaFinalSentido2 = linea.getSentido2().get(
				(totalParadasSentido2 - 1));

		try {
			// Both directions go in one transaction, so a failure stores no stop of the line.
			db.beginTransaction();

			int i = 0;

			/** inserto las paradas del sentido 1 **/
			for (i = 0; i < totalParadasSentido1; i++) {

				db.insert("paradas", null,
						getContentValueParada(linea.getSentido1().get(i),
								paradaFinalSentido1));
			}

			/** inserto las paradas del sentido 2 **/
			for (i = 0; i < totalParadasSentido2; i++) {
				db.insert("paradas", null,
						getContentValueParada(linea.getSentido2().get(i),
								paradaFinalSentido2));
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage());
			throw new BddException(getClass().getName()
					+ ": Error en inserci\u00f3n de paradas"
					+ ". Msj:" + e.getMessage(), e);
		} finally {
			// Fin.. endTransaction y close
			db.endTransaction();
			db.close();
		}
	}

	/***********************************************************************************************/
	/***************************** M E T O D O S I S E X I S T ************************************/
	/***********************************************************************************************/

	/**
	 * Metodo que efectua sentencia y devuelve true en caso de
	 * devolver un valor.
	 * 
	 * @param numLinea
	 * @return
	 */
	public boolean isExistLinea(String numLinea) {

		SQLiteDatabase db = getReadableDatabase();

		boolean existe = false;

		if (db != null) {
			// A line counts as existing only once its stops are stored, since only paradas is
			// checked. The text argument gets the integer affinity of idLinea, so "12" matches 12.
			String[] args = new String[] { numLinea };
			Cursor c = db
					.rawQuery(
							" SELECT 1 FROM paradas WHERE "
									+ "idLinea=? ",
							args);
			if (c.moveToFirst()) {
				existe = true;
			}
			c.close();
			db.close();
		}

		return existe;
	}
	/**
	 * Metodo que efectua sentencia y devuelve true en caso de
	 * existir algun grupo.
	 * 
	 * @return
	 */
	public boolean isExistGrupos() {


		boolean existe = false;
		SQLiteDatabase db = getReadableDatabase();
		// COUNT always returns exactly one row, so the result rests on the count being above zero.
		String[] args = new String[] {};
		Cursor c = db
				.rawQuery(
						" SELECT COUNT(1) FROM grupos",
						args);
		if (c.moveToFirst()) {
			int countGrupos = c.getInt(0);
			if (countGrupos > 0) {
				existe = true;
			}
		}
		c.close();
		db.close();

		return existe;
	}

/***********************************************************************************************/
	
	/**
	 * Metodo que efectua sentencia y devuelve true en caso de
	 * existir alguna linea.
	 * 
	 * @return
	 */
	public boolean isExistLineas() {


		boolean existe = false;
		SQLiteDatabase db = getReadableDatabase();
		String[] args = new String[] {};
		Cursor c = db
				.rawQuery(
						" SELECT COUNT(1) FROM lineas",
						args);
		if (c.moveToFirst()) {
			int countLineas = c.getInt(0);
			if (countLineas > 0) {
				existe = true;
			}
		}
		c.close();
		db.close();

		return existe;
	}

	/***********************************************************************************************/
	/*************************** M E T O D O S S E L E C T (Destinos) ******************************/
	/***********************************************************************************************/

	/**
	 * Metodo encargado de recuperar el conjunto de Destinos pertenecientes a la
	 * linea pasada por parametro
	 * 
	 * @param idLinea
	 * @return ArrayList<Destino>
	 */
	public ArrayList<Destino> getDestinos(String idLinea) {

		SQLiteDatabase db = getReadableDatabase();

		ArrayList<Destino> ListaDestinos = new ArrayList<Destino>();

		if (db != null) {
			String[] args = new String[] { idLinea };
			Cursor c = db
					.rawQuery(
							" SELECT sentido, nombreDestino FROM "
									+ "paradas WHERE "
									+ "idLinea=? "
									+ "GROUP BY sentido,nombreDestino ",
							args);
			if (c.moveToFirst()) {
				do {
					int sentido = c.getInt(0);
					String nombre = c.getString(1);
					Destino aux = new Destino(nombre, sentido, idLinea);
					ListaDestinos.add(aux);
				} while (c.moveToNext());
			}

			c.close();
			db.close();
		}

		return ListaDestinos;
	}

	/***********************************************************************************************/
	/*************************** M E T O D O S S E L E C T (Paradas) *******************************/
	/***********************************************************************************************/

	/**
	 * Metodo encargado de recuperar el conjunto de Paradas pertenecietes al
	 * destino pasado por parametro
	 * 
	 * @param destino
	 * @return ArrayList<Parada>
	 */
	public ArrayList<Parada> getParadas(Destino destino) {

		SQLiteDatabase db = getReadableDatabase();

		ArrayList<Parada> ListaParadas = new ArrayList<Parada>();

		if (db != null) {
			// Argument order must follow the placeholders: direction first, then line id. The
			// unqualified sentido, idLinea and ordenParada resolve to paradas, and stops whose
			// line has no row in lineas are left out by the join.
			String[] args = new String[] {
					String.valueOf(destino.getCodigoDestino()),
					destino.getIdLinea() };
			Cursor c = db
					.rawQuery(
							" SELECT p.numParada,p.nombreParada, l.numLinea, l.idGrupo, l.id"
									+ " FROM paradas p, lineas l "
									+ "WHERE p.idLinea=l.id"
									+ " AND sentido=? AND idLinea=? "
									+ "ORDER BY ordenParada ", args);
			if (c.moveToFirst()) {
				do {
					int numeroParada = c.getInt(0);
					String nombreParada = c.getString(1);
					String nombreLinea = c.getString(2);
					int idGrupo = c.getInt(3);
					int idLinea = c.getInt(4);
					Parada aux = new Parada(nombreLinea, nombreParada,
							numeroParada, idGrupo, idLinea, destino);
					ListaParadas.add(aux);
				} while (c.moveToNext());
			}

			c.close();
			db.close();
		}

		return ListaParadas;
	}
	
	
	/**
	 * Metodo encargado de recuperar el conjunto de Grupos definidos 
	 * 
	 * @return ArrayList<Grupo>
	 */
	public ArrayList<Grupo> getGrupos() {

		SQLiteDatabase db = getReadableDatabase();

		ArrayList<Grupo> ListaGrupos = new ArrayList<Grupo>();

		if (db != null) {
			// Groups with id 0 or below are excluded.
			String[] args = new String[] {"0" };
			Cursor c = db
					.rawQuery(
							" SELECT id, nombreGrupo" + 
							" FROM grupos WHERE id > ?"
									, args);
			if (c.moveToFirst()) {
				do {
					int id = c.getInt(0);
					String nombre = c.getString(1);
					Grupo aux = new Grupo(id, nombre);
					ListaGrupos.add(aux);
				} while (c.moveToNext());
			}

			c.close();
			db.close();
		}

		return ListaGrupos;
	}
	
	/**
	 * Metodo encargado de recuperar el conjunto de lineas definidas según el grupo 
	 * 
	 * @return ArrayList<Linea>
	 */
	public ArrayList<Linea> getLineas(int idGrupoFilter) {

		SQLiteDatabase db = getReadableDatabase();

		ArrayList<Linea> ListaLineasInfo = new ArrayList<Linea>();
		

		if (db != null) {
			// Only lines of exactly this group, ordered by ordenLinea; rows with a null ordenLinea
			// sort first.
			String[] args = new String[] {String.valueOf(idGrupoFilter) };
			Cursor c = db
					.rawQuery(
							" SELECT " 
							+ "id, " 
							+ "numLinea,"
							+ "nombreCabecera,"
							+ "nombreDestino,"
							+ "idSubGrupo,"
							+ "idGrupo"
							+ " FROM lineas WHERE "
							+ "idGrupo = ? "
							+ "ORDER BY ordenLinea " 
									, args);
			if (c.moveToFirst()) {
				do {
					int id = c.getInt(0);
					String numLinea = c.getString(1);
					String nombreCabecera = c.getString(2);
					String nombreDestino = c.getString(3);
					int idSubGrupo = c.getInt(4);
					int idGrupo = c.getInt(5);
					Linea aux = new Linea(id, numLinea, nombreCabecera, nombreDestino, idSubGrupo, idGrupo);
					ListaLineasInfo.add(aux);
				} while (c.moveToNext());
			}
			c.close();
			db.close();
		}
		return ListaLineasInfo;
	}
	/***********************************************************************************************/
	/*
	 * M E T O D O S C O N T E N T V A L U E ( L I N E A / P A R A D A / G R U P O )
	 */
	/***********************************************************************************************/

	/**
	 * Metodo encargado de generar los ContentValues de las paradas para ser
	 * insertadas.
	 * 
	 * @param paradaAux
	 * @param paradaFinal
	 * @return
	 */
	private ContentValues getContentValueParada(DBParada paradaAux,
			DBParada paradaFinal) {
		ContentValues nuevoRegistro = new ContentValues();

		// The stop's line number goes into idLinea, which getParadas joins against lineas.id, so
		// it must hold the line's numeric id. Non-numeric text throws NumberFormatException,
		// wrapped as BddException by the caller.
		nuevoRegistro.put("numParada",
				Integer.parseInt(paradaAux.getNumParada()));
		nuevoRegistro.put("idLinea",
				Integer.parseInt(paradaAux.getNumLinea()));
		nuevoRegistro.put("sentido", paradaAux.getSentido());
		nuevoRegistro.put("nombreParada",
				paradaAux.getNombreParada());
		nuevoRegistro.put("nombreDestino",
				paradaFinal.getNombreParada());
		nuevoRegistro.put("distanciaCabecera",
				paradaAux.getDistanciaCabecera());
		nuevoRegistro.put("ordenParada",
				paradaAux.getOrdenParada());

		return nuevoRegistro;
	}

	/**
	 * Metodo encargado de generar los ContentValues de la linea para ser
	 * insertada.
	 * 
	 * @param lineaAux
	 * @return
	 */
	private ContentValues getContentValueLinea(DBLinea lineaAux) {
		ContentValues nuevoRegistro = new ContentValues();
		// Lines keep the id given in the data instead of a generated one, since paradas.idLinea
		// refers to it.
		nuevoRegistro.put("id",
				Integer.parseInt(lineaAux.getId()));
		nuevoRegistro.put("numLinea", lineaAux.getNumLinea());
		nuevoRegistro.put("nombreCabecera", lineaAux.getNombreCabecera());
		nuevoRegistro.put("nombreDestino", lineaAux.getNombreDestino());
		nuevoRegistro.put("idSubGrupo",
				Integer.parseInt(lineaAux.getIdSubGrupo()));
		nuevoRegistro.put("idGrupo",
				Integer.parseInt(lineaAux.getIdGrupo()));
		nuevoRegistro.put("ordenLinea", lineaAux.getOrdenLinea());


		return nuevoRegistro;
	}
	
	/**
	 * Metodo encargado de generar los ContentValues del grupo para ser
	 * insertado.
	 * 
	 * @param grupoAux
	 * @return
	 */
	private ContentValues getContentValueGrupo(DBGrupo grupoAux) {
		ContentValues nuevoRegistro = new ContentValues();
		nuevoRegistro.put("id",
				Integer.parseInt(grupoAux.getId()));
		nuevoRegistro.put("nombreGrupo", grupoAux.getNombreGrupo());


		return nuevoRegistro;
	}
	

}
